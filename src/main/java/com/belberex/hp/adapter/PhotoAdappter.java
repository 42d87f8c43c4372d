/*
 * Shows photo thumbnails from maps whose "path" entry is the image location and whose "isSelect"
 * entry is a Boolean. Each bind sets a placeholder and then hands the path to ImageLoader. While
 * isSelectStatus is set, a flag icon reflects the map's isSelect value. A click on the flag goes
 * to the fragment together with the row position.
 */
package com.belberex.hp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belberex.hp.R;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.fragment.PictureFolderFragment;
import com.belberex.hp.util.photo.ImageLoader;

import java.util.List;
import java.util.Map;

public class PhotoAdappter extends BaseAdapter {

    private PictureFolderFragment fragment;
    private ImageLoader mImageLoader;
    private List<Map<String, Object>> mlist;
    /**
     * Read on every bind, so toggling it takes effect only once rows are bound again.
     */
    public boolean isSelectStatus = false;


    public PhotoAdappter(PictureFolderFragment fragment, ImageLoader mImageLoader,
                         List<Map<String, Object>> photoList) {
        super();
        this.fragment = fragment;
        this.mImageLoader = mImageLoader;
        this.mlist = photoList;
    }

    @Override
    public int getCount() {
        return mlist.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return mlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {

            // Inflates with the context from Configuration, not the fragment's context.
            convertView = LayoutInflater.from(Configuration.getContext()).inflate(R.layout.photoalbum_item, null);
            viewHolder = new ViewHolder(convertView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The placeholder is set first so a recycled view does not keep showing its previous photo
        // while the new one loads.
        viewHolder.item_image.setImageResource(R.drawable.default_photo_small);

        // "path" must be present, since toString on a missing value throws a NullPointerException.
        mImageLoader.loadImage(mlist.get(position).get("path").toString(), viewHolder.item_image, true);
        if (isSelectStatus) {
            viewHolder.item_flag.setVisibility(View.VISIBLE);
            Map<String, Object> map = mlist.get(position);
            // In select mode every map needs an "isSelect" Boolean, because unboxing a missing
            // value throws a NullPointerException.
            boolean isSelect = (Boolean) map.get("isSelect");
            if (isSelect) {
                viewHolder.item_flag.setImageResource(R.drawable.picture_delete_press);
            } else {
                viewHolder.item_flag.setImageResource(R.drawable.picture_delete_normal);
            }
        } else {
            viewHolder.item_flag.setVisibility(View.GONE);
        }

        // The listener is replaced on every bind, so the position it captures matches the item the
        // recycled view now shows.
        viewHolder.item_flag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.photoFlagOnClickListener((ImageView) view, position);
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        public ImageView item_image;
        public ImageView item_flag;

        ViewHolder(View view) {
            item_image = (ImageView) view.findViewById(R.id.photoalbum_item_image);
            item_flag = (ImageView) view.findViewById(R.id.photo_deletecheck_iamge_);
        }
    }
}
