/*
 * Supplies rows for the host list: each row shows the string at its position in names as title,
 * the name of the host at the same index in myconfig.hostary as description, and a fixed icon. The
 * row layout depends on myconfig.configure_flag when a row is inflated, and ViewContainer caches
 * the child views in the row's tag.
 */
package dk.zalnonia.rdp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class iplistarray extends ArrayAdapter<String> {
    private static final boolean DEBUG = false;
    private final Activity context;
    private final String[] names;

    public iplistarray(Activity context, String[] names) {
        super(context, R.layout.lvrowlayout2, names);
        this.context = context;
        this.names = names;
    }

    /**
     * Holds the three child views of one row so recycled rows skip the findViewById lookups.
     */
    static class ViewContainer {
        public ImageView imageView;
        public TextView txtTitle;
        public TextView txtDescription;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        ViewContainer viewContainer;

        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();

            if (myconfig.configure_flag)
                rowView = inflater.inflate(R.layout.lvrowlayout2, null, true);
            else
                rowView = inflater.inflate(R.layout.lvrowlayout2_connect, null, true);

            viewContainer = new ViewContainer();

            viewContainer.txtTitle = rowView.findViewById(R.id.txtPresidentName);
            viewContainer.txtDescription = rowView.findViewById(R.id.txtDescription);
            viewContainer.imageView = rowView.findViewById(R.id.icon);

            rowView.setTag(viewContainer);
        } else {
            viewContainer = (ViewContainer) rowView.getTag();
        }

        // The description stays empty when the host has no name; names and hostary are read at the
        // same position, so names must not be longer than hostary.
        String des = "";
        if (myconfig.hostary[position].name != null && myconfig.hostary[position].name.length() > 0)
            des = myconfig.hostary[position].name;
        viewContainer.txtTitle.setText(names[position]);
        viewContainer.txtDescription.setText(des);
        viewContainer.imageView.setImageResource(R.drawable.picon);

        return rowView;
    }
}
