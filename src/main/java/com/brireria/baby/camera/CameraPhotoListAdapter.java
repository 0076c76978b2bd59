/*
 * A list adapter for the camera's horizontal thumbnail strip. Each row shows one Photo from a list
 * it shares with its owner. Rows are recycled through a ListItemView holder, and each thumbnail is
 * loaded by an ImageAsyncTask from the photo's path. A tap on a row's close button hands that
 * row's Photo to an OnPhotosChangeListener. That listener must change the shared list and refresh
 * the adapter itself.
 */
package com.brireria.baby.camera;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brireria.baby.R;
import com.brireria.baby.bin.Photo;
import com.brireria.baby.imagecache.ImageAsyncTask;

import java.util.ArrayList;

public class CameraPhotoListAdapter extends BaseAdapter {
	
	private ArrayList<Photo> selectImageList = new ArrayList<Photo>();
	private LayoutInflater listContainer;           //视图容器 
    private Context context;						//运行上下文
    private OnPhotosChangeListener onPhotosChangeListener;
    private ArrayList<Photo> photoList;
    /**
     * Keeps the given list itself, not a copy, so the owner's later changes show after
     * notifyDataSetChanged.
     */
    public CameraPhotoListAdapter(ArrayList<Photo> selectImageList,Context context, int screenWidth, OnPhotosChangeListener onPhotosChangeListener){
            this.selectImageList = selectImageList;
            this.context = context;     
            this.onPhotosChangeListener = onPhotosChangeListener;
            listContainer = LayoutInflater.from(context);   //创建视图容器
            this.screenWidth = screenWidth;
    }   
    
    /**
     * Returns the list instance the adapter draws from.
     */
    public ArrayList<Photo> getSelectImageList() {
		return selectImageList;
	}


	public void setSelectImageList(ArrayList<Photo> selectImageList) {
		this.selectImageList = selectImageList;
	}


	@Override
    public int getCount() {
            // Row count is the shared list's size, so it follows the owner's adds and removes.
            return selectImageList.size();
    }
    
    @Override
    public Object getItem(int arg0) {
            return null;
    }
    
    @Override
    public long getItemId(int arg0) {
            return 0;
    }
    
    private int screenWidth = 0;
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            ListItemView  listItemView = null;
            final Photo image = selectImageList.get(position); 
            // The close listener is attached once per new row and reads the Photo from the
            // button's tag at click time.
            if (convertView == null) {
                    listItemView = new ListItemView();
                    convertView = listContainer.inflate(R.layout.camera_photo_list_item, null);
                    listItemView.img = (ImageView)convertView.findViewById(R.id.selected_item_imageview);
                    listItemView.mark = (ImageView)convertView.findViewById(R.id.play_mark);
                    convertView.setTag(listItemView);
                    ImageView close = (ImageView)convertView.findViewById(R.id.close);
                    close.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
                            final Photo image = (Photo)v.getTag();
                            onPhotosChangeListener.onClose(image);
						}
					});
            }
               else {
                       listItemView = (ListItemView) convertView.getTag();
               } 		
            // The close button's tag is set on every bind, so a recycled row reports the photo
            // it now shows.
            convertView.findViewById(R.id.close).setTag(image);
            // Rows whose photo extension is exactly "mp4" show the play mark; an empty or other
            // extension hides it.
            if(!TextUtils.isEmpty(image.getExtension()) && image.getExtension().equals("mp4")){
            	listItemView.mark.setVisibility(View.VISIBLE);
            }
            else{
            	listItemView.mark.setVisibility(View.GONE);
            }
            // The path is set as the image view's tag before each async load starts on that view.
            listItemView.img.setTag(image.getPath());
            ImageAsyncTask task = new ImageAsyncTask(context,listItemView.img,false);
            task.execute(image.getPath());
            
    		return convertView;

    }
    /**
     * Holder for one row's thumbnail and play-mark views, stored as the row view's tag.
     */
    public final class ListItemView{    //视图标
            public ImageView img;  
            public ImageView mark;  
    } 
    
    
    /**
     * Called with the Photo of the row whose close button was tapped.
     */
    public static interface OnPhotosChangeListener {

        public void onClose(Photo image);
    }   
}
