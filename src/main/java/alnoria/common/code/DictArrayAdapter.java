/*
 * Supplies list rows for a DictActivity. Each row's word, icon and phonetic text come from
 * BisObject by position, not from the array given to the constructor, and getCount also asks
 * BisObject for the activity's dictionary type. In the list fragment's edit mode, each row shows a
 * delete image. Its listener removes the word from history (type 2) or favorites (type 3) and then
 * refreshes the list.
 */
package alnoria.common.code;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import en.ur.alnoria.R;

public class DictArrayAdapter extends ArrayAdapter {
	private final Context context;
	public BisObject mBisObject;
	public DictActivity mDictActivity;
	public DictArrayAdapter(Context context, String[] values,       
			BisObject bis, DictActivity a) {
		super(context, Const.GetResource(R.attr.actionBarStyle), values);
		this.context = context; 
		mBisObject = bis; 
		mDictActivity = a;
	} 

	@Override       
	public View getView(int iIndex, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		View rowView = inflater.inflate(Const.GetResource(R.attr.actionBarStyle), parent, false);
		
		TextView textViewName = rowView.findViewById(Const.GetResource(R.dimen.abc_dialog_fixed_height_major));		
		TextView textViewStatus = rowView.findViewById(Const.GetResource(R.dimen.abc_dialog_fixed_height_minor));
		ImageView iconView = rowView.findViewById(Const.GetResource(R.dimen.abc_control_padding_material));
		ImageView deleteImage = rowView.findViewById(Const.GetResource(R.dimen.abc_dialog_corner_radius_material));		

		// Without a BisObject or activity the row is returned unfilled.
		if (mBisObject == null || mDictActivity == null) return rowView;
		WordInfo mWord = mBisObject.getItemFromID(iIndex, mDictActivity.mDictType);
		
		boolean bIsArabic = false;
		// Words whose dictionary type is 1 are right-aligned.
		if(mWord != null && mWord.iDictType == 1)
			bIsArabic = true;
		
		if(mWord != null) {
			textViewName.setText(mWord.getWord());
			if(bIsArabic == true)
				textViewName.setGravity(Gravity.RIGHT);
			
			iconView.setImageResource(mBisObject.getItemIconResource(mWord, mDictActivity.mDictType));
		
			String sPhonetic = mWord.sPhonetic;
			// Phonetics appear only for types 0 and 1; for others the status line is set to GONE,
			// so it takes no space.
			if (mDictActivity.mDictType != 0 && mDictActivity.mDictType != 1) sPhonetic = "";
			if (sPhonetic.length() > 0) {
				textViewStatus.setText(sPhonetic);
				textViewStatus.setVisibility(View.VISIBLE);
			}
			else textViewStatus.setVisibility(View.GONE);
			
			// With no list fragment, both images keep the visibility the layout gives them.
			if(mDictActivity.mListFragment != null) {
				if(mDictActivity.mListFragment.mbEditMode == true){
					iconView.setVisibility(View.GONE);
					deleteImage.setVisibility(View.VISIBLE);
					// Each row gets its own listener holding that row's word.
					DeleteItemClickListener deleteHandler = new DeleteItemClickListener();
					deleteHandler.mWordInfo = mWord;
					deleteImage.setOnClickListener(deleteHandler);
				}
				else {
					iconView.setVisibility(View.VISIBLE);
					deleteImage.setVisibility(View.GONE);				
				}
			}
		}
		return rowView; 
	} 

	@Override
	public int getCount() {
		// Both mBisObject and mDictActivity must be set before the list asks for a count.
		return mBisObject.GetItemCount(mDictActivity.mDictType);
	}

	class DeleteItemClickListener implements View.OnClickListener {

		public WordInfo mWordInfo;

		@Override
		public void onClick(View v) {
			// For types 0 and 1 nothing is removed, but the refresh still runs.
			if(mWordInfo != null) {
				if(mDictActivity.mDictType == 2){
					mBisObject.mHisHelper.Removehistory(mWordInfo.getWord(), mWordInfo.iDictType);
				}
				if(mDictActivity.mDictType == 3){
					mBisObject.mHisHelper.RemoveFavorite(mWordInfo.getWord(), mWordInfo.iDictType);
				}
				mDictActivity.RefreshFavoriteStatus();
			}
		}
	}

}
