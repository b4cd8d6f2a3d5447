/*
 * Contact profile fields; id starts null and every other string starts empty.
 */
package app.timeline;

public class ProfileInfo
{
    public String id;
    public String firstName = "";
    public String lastName = "";
    public String displayName = "";
    public String number = "";
    public String contactDbId = "";
}
