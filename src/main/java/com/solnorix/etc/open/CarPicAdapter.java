/*
 * Lays out a grid of picture slots: uploaded pictures followed by one "add" entry, which must stay
 * last in the list. Entries of type 0 are the add entry; other entries show their imageUrl with a
 * delete button. Taps are forwarded to listeners that the owner sets. The delete button carries
 * its row position in its tag, so the owner can call removePic with that position. addPic inserts
 * new pictures before the add entry, and getUploadedPics returns every entry except the last.
 */
package com.solnorix.etc.open;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.solnorix.etc.model.entities.EtcMultiPicInfo;
import com.solnorix.imageloader.WuliuImageLoader;
import com.solnorix.phantom.plugin.etcmanager.R;

import java.util.ArrayList;
import java.util.List;

class CarPicAdapter extends BaseAdapter {

    private Context context;
    private List<EtcMultiPicInfo> pics;
    private View.OnClickListener addClickListener;
    private View.OnClickListener deleteClickListener;
    /**
     * Pictures load as RGB_565, which uses 2 bytes per pixel instead of 4 for ARGB_8888. They are
     * cached on disc and fade in over 300 ms.
     */
    private DisplayImageOptions displayOptions;

    public CarPicAdapter(Context context,List<EtcMultiPicInfo> picInfos){
        this.context = context;
        this.pics = picInfos;
        displayOptions = new DisplayImageOptions.Builder().
                showImageForEmptyUri(R.drawable.icon_choose_image).
                showImageOnFail(R.drawable.icon_choose_image).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565) .displayer(new FadeInBitmapDisplayer(300)).build();
    }


    /**
     * Builds a new list, so changing it does not affect the adapter. For example, two pictures
     * plus the add entry (size 3) return the first 2. A list of size 1 or less returns an empty
     * list.
     */
    public List<EtcMultiPicInfo> getUploadedPics(){
        List<EtcMultiPicInfo> picsInfoList = new ArrayList<EtcMultiPicInfo>();
        if(pics != null && pics.size() > 1){
            // 最后一个为添加入口，不计入
            picsInfoList.addAll(pics.subList(0,pics.size()-1));
        }
        return picsInfoList;
    }

    public void setAddClickListener(View.OnClickListener l){
        addClickListener = l;
    }

    public void setDeleteClickListener(View.OnClickListener l){
        deleteClickListener = l;
    }


    @Override
    public int getCount() {
        return pics.size();
    }

    @Override
    public Object getItem(int position) {
        return pics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PicViewHolder picViewHolder;
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.bill_load_car_pic_item,parent,false);
            picViewHolder = new PicViewHolder(convertView);
            convertView.setTag(picViewHolder);
        }else{
            picViewHolder = (PicViewHolder) convertView.getTag();
        }
        final EtcMultiPicInfo pic = pics.get(position);
        // 是否是加号状态
        if(pic != null){
            // Type 0 marks the add entry. It has no picture of its own and never shows a delete
            // button.
            if(pic.type == 0){
                WuliuImageLoader.getInstance().displayImage("", picViewHolder.picImage, displayOptions);
                picViewHolder.deleteImage.setVisibility(View.GONE);
            }else{
                // 实际图片
                picViewHolder.deleteImage.setVisibility(View.VISIBLE);
                WuliuImageLoader.getInstance().displayImage(pic.imageUrl, picViewHolder.picImage, displayOptions);
            }
            // The listener is set again on every bind because rows are recycled. A tap forwards to
            // addClickListener only on the add entry; taps on real pictures do nothing.
            picViewHolder.picImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(pic.type == 0){
                        if(addClickListener != null){
                            addClickListener.onClick(v);
                        }
                    }
                }
            });
            // The tag is refreshed on every bind, so the delete listener can read the current row
            // position from the view it receives.
            picViewHolder.deleteImage.setTag(position);
            picViewHolder.deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(deleteClickListener !=null){
                        deleteClickListener.onClick(v);
                    }
                }
            });
        }
        return convertView;
    }


    // 删除界面上内容
    public void removePic(int position){
        // A position at or past the end is ignored. The list is changed in place and then the grid
        // is redrawn.
        if(pics != null && position < pics.size()){
            pics.remove(position);
            notifyDataSetChanged();
        }
    }

    // 添加图片
    public void addPic(EtcMultiPicInfo pic){
        // Inserting at size-1 keeps the add entry last. For example, with [p1, add] the new
        // picture goes to index 1, giving [p1, new, add]. Nothing happens on an empty list,
        // because then there is no add entry to insert before.
        if(pics != null && pics.size()>0){
            pics.add(pics.size()-1,pic);
            notifyDataSetChanged();
        }
    }

    static class PicViewHolder{
        View rootView;
        ImageView picImage;
        ImageView deleteImage;
        PicViewHolder(View rootView){
            this.rootView = rootView;
            picImage = (ImageView)rootView.findViewById(R.id.img_choose);
            deleteImage = (ImageView)rootView.findViewById(R.id.img_delete);

        }
    }

}
