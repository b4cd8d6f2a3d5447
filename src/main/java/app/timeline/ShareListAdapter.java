/*
 * Adapts a list of NotificationSettings for a list view, with one row per entry showing its name,
 * a contact photo and a check mark. getView reuses recycled rows through a ShareViewHolder kept in
 * the view's tag. The adapter reads the caller's list directly, so getCount follows that list's
 * size.
 */
package app.timeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.evravio.voice.R;

import java.util.List;

public class ShareListAdapter extends BaseAdapter {

    private Context context;
    private List<NotificationSettings> items =null;
    private LayoutInflater inflater;

    public ShareListAdapter(Context context, List<NotificationSettings> labelList) {
        this.context = context;
        this.items = labelList;

        this.inflater = LayoutInflater.from(this.context);
    }

    public NotificationSettings getEntry(int position) {
        return this.items.get(position);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, so an entry's id changes when entries before it are
        // added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShareViewHolder holder = null;

        // Only a new row is inflated and has its child views looked up; a recycled row gets its
        // holder back from the tag, which avoids repeated findViewById calls.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_one_share, null);

            holder = new ShareViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.txtName);
            holder.checkedView = (ImageView) convertView.findViewById(R.id.imgChecked);
            holder.profileView = (CircleImageView) convertView.findViewById(R.id.imgProfile);
            convertView.setTag(holder);
        } else {
            holder = (ShareViewHolder) convertView.getTag();
        }

        NotificationSettings setting = this.items.get(position);
        holder.nameView.setText(setting.getText());

        // The bitmap is looked up by the entry's text on every bind. When none is found, the
        // default profile picture is shown, not a recycled row's.
        Bitmap bitmap = ContactImageLoader.getContactPhoto(setting.getText(),context);
        if(bitmap != null)
            holder.profileView.setImageBitmap(bitmap);
        else
            holder.profileView.setImageResource(R.mipmap.ic_profile);
        // The check mark is set both ways on each bind, because a recycled row may still show the
        // previous entry's state.
        if (setting.isEnabled()) {
            holder.checkedView.setVisibility(View.VISIBLE);
        } else {
            holder.checkedView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches the three child views of one row; it is created only inside getView.
     */
    class ShareViewHolder {
        TextView nameView;
        CircleImageView profileView;
        ImageView checkedView;

        private ShareViewHolder() {}
    }
}
