/*
 * Shows a list of DataModel entries as rows that each have a name label and a check box. getView
 * reuses recycled rows when it can: the first time a row is built, its child views are looked up
 * once and kept in a ViewHolder stored as the row's tag, and later reuses read them back from that
 * tag. Row count and items come straight from the list passed to the constructor, so changes to
 * that list show up on the next redraw.
 */
package dk.zalnonia.rdp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<DataModel> {

    /**
     * Same list object given to the super constructor, kept here so getCount and getItem can index
     * it directly.
     */
    private ArrayList<DataModel> dataSet;
    Context mContext;

    // View lookup cache
    private static class ViewHolder {
        TextView txtName;
        CheckBox checkBox;
    }

    public CustomAdapter(ArrayList<DataModel> data, Context context) {
        super(context, R.layout.row_item, data);
        this.dataSet = data;
        this.mContext=context;

    }

    @Override
    public int getCount() {
        return dataSet.size();
    }

    @Override
    public DataModel getItem(int position) {
        return dataSet.get(position);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        DataModel dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // A recycled row and a newly inflated row are both returned as is, so result always ends
        // up equal to convertView.
        final View result;

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflating with attachToRoot false lets the list view attach the row itself.
            convertView = inflater.inflate(R.layout.row_item, parent, false);
            viewHolder.txtName = convertView.findViewById(R.id.txtName);
            viewHolder.checkBox = convertView.findViewById(R.id.checkBox);

            result=convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        // Both widgets are set on every call, because a recycled row still holds the values of
        // whatever item it showed before.
        viewHolder.txtName.setText(dataModel.name);
        viewHolder.checkBox.setChecked(dataModel.checked);
        // Return the completed view to render on screen
        return result;
    }
}
