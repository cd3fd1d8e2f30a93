/*
 * Renders mail items as list rows with avatar, sender, subject, snippet, time and flag icons, and
 * exposes the list through MailListAdapterBase. The list passed to the constructor is kept by
 * reference, so the caller and the clear, addAll and remove methods all change the same rows. None
 * of these methods calls notifyDataSetChanged; that is left to the caller. getView reuses row
 * views through a ViewHolder stored in each view's tag.
 */
package com.melbetra.seedmail.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.melbetra.seedmail.R;
import com.melbetra.seedmail.contents.MailListItem;
import com.melbetra.seedmail.imageutils.ImageLoader;
import com.melbetra.seedmail.utils.Utils;

import java.util.List;

public class ContactRelationMailAdapter extends BaseAdapter implements
		MailListAdapterBase {
	private LayoutInflater mInflater;
	private List<MailListItem> mData;

	private ImageLoader mImageLoader;
	private Context mContext;
	/**
	 * Reassigned on every getView call, so it only describes the row currently being bound.
	 */
	ViewHolder holder = null;

	static class ViewHolder {
		FrameLayout bg_layout;
		ImageView ivImage;
		TextView tvName;
		CheckBox mCheckBox;
		TextView tvTitle;
		TextView tvMessage;
		TextView tvTime;
		View unreadView;
		public ImageView ivStar;
		public ImageView ivAttachMent;
		public ImageView ivHasBeanReply;

	}

	public ContactRelationMailAdapter(Context context, List<MailListItem> data) {
		mContext = context;
		mData = data;
		mImageLoader = ImageLoader.getInstance(context);
		mInflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {

		return mData.size();
	}

	@Override
	public MailListItem getItem(int position) {
		// Out-of-range positions, including any position on an empty list, give null instead of
		// throwing; getView then returns an empty View.
		if (position > mData.size() - 1 || position < 0) {
			return null;
		}
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MailListItem item = getItem(position);
		if (item == null) {
			convertView = new View(mContext);
		} else {
			int flags = item.getFlags();
			// A new row inflates the layout and caches its child views in the tag, while a
			// recycled row reads them back. Every field below must therefore be set again to erase
			// the previous item.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.mail_relation_list_item,
						null);
				holder = new ViewHolder();

				holder.unreadView = convertView.findViewById(R.id.unread_view);
				holder.ivImage = (ImageView) convertView
						.findViewById(R.id.mail_list_item_avatar);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.mail_list_item_from);
				holder.ivStar = (ImageView) convertView
						.findViewById(R.id.img_star_front);
				holder.ivAttachMent = (ImageView) convertView
						.findViewById(R.id.img_attachment_front);
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.mail_list_item_title);
				holder.tvMessage = (TextView) convertView
						.findViewById(R.id.mail_list_item_message);
				holder.tvTime = (TextView) convertView
						.findViewById(R.id.mail_list_item_time);
				holder.mCheckBox = (CheckBox) convertView
						.findViewById(R.id.checkbox);
				holder.ivHasBeanReply = (ImageView) convertView
						.findViewById(R.id.img_has_bean_reply);
			
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.ivAttachMent.setVisibility(((item.getFlag_attachment() == 1) ? View.VISIBLE
					: View.INVISIBLE));
			// Tests one bit of the flags: with FLAG_REPLIED_TO set the reply icon shows; otherwise
			// it is removed from the layout.
			holder.ivHasBeanReply
					.setVisibility(((flags & EmailContent.Message.FLAG_REPLIED_TO) == 0) ? View.GONE
							: View.VISIBLE);
			// The avatar is keyed by the display name and the first address unpacked from the
			// packed from list.
			mImageLoader.DisplayImageSeed(item.getDisplay_name(),
					Address.unpackFirst(item.getFrom_list()).getAddress(),
					holder.ivImage, true);
			holder.tvName.setText(item.getDisplay_name());
			holder.tvTitle.setText(item.getSubject());
			holder.tvMessage.setText(item.getSnippet());
			holder.tvTime.setText(Utils.formatTimestamp(item.getTimestamp()));
			holder.mCheckBox.setVisibility(View.GONE);

			// An unread item, or one flagged as opened, shows the unread marker and one text color
			// on name and title; every other item gets the second color and no marker.
			if (item.getFlag_read() == 0 || item.isOpenedFlag()) {
				holder.unreadView.setVisibility(View.VISIBLE);
				holder.tvName.setTextColor(Color.parseColor("#14abd6"));
				holder.tvTitle.setTextColor(Color.parseColor("#14abd6"));
			} else {
				holder.unreadView.setVisibility(View.GONE);
				holder.tvName.setTextColor(Color.parseColor("#515964"));
				holder.tvTitle.setTextColor(Color.parseColor("#515964"));

			}
			holder.ivStar
					.setVisibility(((item.getFlag_favorite() == 1) ? View.VISIBLE
							: View.INVISIBLE));
		}

		return convertView;
	}

	@Override
	public MailListItem getMailItem(int position) {
		return getItem(position);
	}

	@Override
	public void clear() {
		mData.clear();
	}

	@Override
	public void addAll(List<MailListItem> data) {
		mData.addAll(data);
	}

	@Override
	public void remove(int position) {
		// Removes by index, so a position outside the list throws IndexOutOfBoundsException from
		// the list.
		mData.remove(position);
	}

	@Override
	public int getMailCount() {
		return getCount();
	}

}
