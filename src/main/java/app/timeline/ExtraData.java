/*
 * A typed id/value entry with attributes; it is not valid and has no attributes until filled.
 */
package app.timeline;

import java.util.Map;

public class ExtraData
{
    public String id = "";
    public String type = "";
    public String value = "";
    public Map<String, String> attributes;
    public boolean valid = false;
}
