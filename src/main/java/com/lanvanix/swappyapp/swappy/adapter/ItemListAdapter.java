/*
 * Binds an array of items to list rows, each with an image, a name, a price range and a swap
 * button. For each position, getView inflates a fresh row and fills it from the matching array
 * entry. The price text takes the currency unit from SessionManager. Tapping swap stores that
 * item's id in the default preferences, then posts a start of MainActivity.
 */
package com.lanvanix.swappyapp.swappy.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvanix.swappyapp.swappy.MainActivity;
import com.lanvanix.swappyapp.swappy.R;
import com.lanvanix.swappyapp.swappy.model.ItemListModel;
import com.lanvanix.swappyapp.swappy.utility.Constant;
import com.lanvanix.swappyapp.swappy.utility.SessionManager;

/**
 * View adapter for listview of swapable items list.
 * This is custom adapter for listview.
 */
public class ItemListAdapter extends ArrayAdapter<ItemListModel> {

    Context mContext;
    int layoutResourceId;
    /**
     * The same array is passed to ArrayAdapter, and getView indexes it directly, so every position
     * must fall within it.
     */
    ItemListModel data[] = null;

    /**
     * Replaced on every getView call, so it only ever refers to the most recently built row.
     */
    ViewHolder holder;

    public ItemListAdapter(Context mContext, int layoutResourceId,
                           ItemListModel[] data) {

        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;

    }

    @Override
    public View getView(int position, View listItem, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // The passed-in recycled view is discarded and a new row is inflated on every call.
        listItem = inflater.inflate(layoutResourceId, parent, false);

        holder = new ViewHolder();
        holder.image = (ImageView) listItem.findViewById(R.id.item_image);
        holder.name = (TextView) listItem.findViewById(R.id.item_name);
        holder.price = (TextView) listItem.findViewById(R.id.item_price);
        holder.swapBtn = (Button) listItem.findViewById(R.id.item_swap);
        listItem.setTag(holder);

        // Item shown at this position
        final ItemListModel item = data[position];

        // Finally we set our data from the item model
        holder.image.setImageBitmap(item.getItemImage());
        holder.name.setText(item.getItemName());
        String highPrice = item.getItemHighPrice();
        // parseInt throws NumberFormatException on a non-integer high price. A value above
        // Constant.MAX_PRICE is shown capped, for example low "20" and currency "$" read as
        // "$20-1000+".
        if (Integer.parseInt(item.getItemHighPrice()) > Constant.MAX_PRICE) {
            highPrice = "1000+";
        }
        SessionManager mSessionManager = new SessionManager(mContext);
        holder.price.setText(mSessionManager.getCurrencyUnit()
                + item.getItemLowPrice() + "-" + highPrice);

        holder.swapBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = preferences.edit();
                // The tapped row's id is written under "selectedItemId" before MainActivity is
                // launched. apply() updates the in-memory preferences at once and writes them to
                // disk later.
                editor.putInt("selectedItemId", item.getItemId());
                editor.apply();

                swapItem();
            }
        });

        // Adding typefaces to each view.
        Typeface normalFont = Typeface.createFromAsset(mContext.getAssets(),
                mContext.getResources().getString(R.string.normal_font));

        // Both fonts are loaded from assets again on each getView call.
        Typeface boldFont = Typeface.createFromAsset(mContext.getAssets(),
                mContext.getResources().getString(R.string.bold_font));
        holder.name.setTypeface(boldFont);
        holder.price.setTypeface(normalFont);
        holder.swapBtn.setTypeface(boldFont);

        return listItem;
    }

    /**
     * Starting new Main activity for the selected item.
     */
    private void swapItem() {

        // The Handler binds to the calling thread's looper, which is the UI thread inside a click,
        // so the start runs after the click returns.
        new Handler().post(new Runnable() {

            @Override
            public void run() {

                Intent mainIntent = new Intent(mContext, MainActivity.class);
                // FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an Activity.
                // CLEAR_TOP reuses an existing MainActivity in the stack.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(mainIntent);

            }
        });

    }

    /**
     * Holds listview items views which includes TextView and ImageView.
     */
    class ViewHolder {
        ImageView image;
        TextView name;
        TextView price;
        Button swapBtn;
    }

}
