/*
 * Fills a list of user questions and their answers from a caller-supplied list of UserQuestionsVO.
 * getView inflates a row only when no recycled view is given, then fetches its text views through
 * ViewHolder.get and sets every field on each call. It always writes the answer date and answer
 * text, blanking them when absent, so a recycled row never keeps another item's values.
 */
package com.melrarex.weather.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melrarex.weather.R;
import com.melrarex.weather.util.AbDateUtil;
import com.melrarex.weather.util.EGetResources;

import java.util.Date;
import java.util.List;

public class UserQuestionsAdapter extends BaseAdapter {
	private Context mContext = null;
	private List<UserQuestionsVO> mCommentList = null;
	private LayoutInflater mInflater = null;

	/**
	 * The list reference is kept, not copied; changes the caller makes show up after
	 * notifyDataSetChanged.
	 */
	public UserQuestionsAdapter(Context context, List<UserQuestionsVO> commentList) {
	
		this.mContext = context;
		this.mCommentList = commentList;
		mInflater = LayoutInflater.from(context);

	}

	/**
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return mCommentList.size();
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return mCommentList.get(position);
	}

	/**
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they are not stable across list changes.
		return position;
	}

	/**
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.userquestions_item, parent,
					false);

		}

		TextView txt_comment_time = ViewHolder.get(convertView,
				R.id.txt_comment_time);
		TextView txt_comment_fag = ViewHolder
				.get(convertView, R.id.txt_comment_fag);
		TextView txt_comment_content = ViewHolder.get(convertView,
				R.id.txt_comment_content);
		TextView txt_comment_getdate = ViewHolder.get(convertView,
				R.id.txt_comment_getdate);
		TextView txt_comment_get = ViewHolder.get(convertView,
				R.id.txt_comment_get);

		UserQuestionsVO commentItem = mCommentList
				.get(position);
		// Question time is treated as epoch milliseconds.
		Date questionDate = new Date(commentItem.getQuestionTime());

		txt_comment_time.setText(AbDateUtil.getStringByFormat(questionDate,
				AbDateUtil.dateFormatYMDHMS_));
		// Status "2" selects the string resource userquestions_1 and shows the answer time; any
		// other status selects userquestions_2 and clears the date.
		if (mCommentList.get(position).getStatus().equals("2")) {
			txt_comment_fag.setText(EGetResources.getString(mContext, R.string.userquestions_1));

			Date answerDate = new Date(commentItem.getAnswerTime());
			txt_comment_getdate.setText(AbDateUtil.getStringByFormat(answerDate,
					AbDateUtil.dateFormatYMDHMS_));

		} else {
			txt_comment_fag.setText(EGetResources.getString(mContext, R.string.userquestions_2));
			txt_comment_getdate.setText("");

		}
		txt_comment_content.setText(EGetResources.getString(mContext, R.string.userquestions_3) + commentItem.getQuestionContent());
		// An empty answer, or one holding the literal text "null", leaves the answer line blank;
		// otherwise the answer is prefixed with userquestions_4.
		if (!TextUtils.isEmpty(commentItem.getAnswerContent())) {
			if (!commentItem.getAnswerContent().equals("null")) {

				txt_comment_get.setText(EGetResources.getString(mContext, R.string.userquestions_4) + commentItem.getAnswerContent());
			} else {
				txt_comment_get.setText("");
			}
		} else {
			txt_comment_get.setText("");
		}

		return convertView;
	}

	/**
	 * Looks up a child by id: it reads the view's tag as a SparseArray of views, starting an empty
	 * array when the tag is null, and on a miss falls back to findViewById and records the result
	 * in that array. A tag of any other type makes the cast throw.
	 */
	private static class ViewHolder {
		@SuppressWarnings("unchecked")
		public static <T extends View> T get(View view, int id) {
			SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
			if (viewHolder == null) {
				viewHolder = new SparseArray<View>();
			}
			View childView = viewHolder.get(id);
			if (childView == null) {
				childView = view.findViewById(id);
				viewHolder.put(id, childView);
			}
			return (T) childView;
		}
	}

}
