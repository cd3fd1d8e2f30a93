/*
 * Adds two things to the shared message display: a star shown only when the message is marked
 * favorite, and an options-menu Move action. newInstance stores the message id and the favorite
 * flag as arguments. The base view reads the id and loads the message. This class then toggles the
 * star and later uses the loaded message's account for the move.
 */
package com.zenlefen.email.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melbetra.seedmail.R;
import com.melbetra.seedmail.activity.MoveToActivity;

/**
 * One page of MailDetailActivity2: the message, its star, and a "Move" menu item.
 */
public class MessageViewFragment extends MessageViewFragmentBase {
	private static final String ARG_FLAG_FAVORITE = "flagFavorite";

	/** position is the page's index; the page does not need it. */
	public static MessageViewFragment newInstance(long messageId, int flagFavorite, int position) {
		MessageViewFragment fragment = new MessageViewFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_MESSAGE_ID, messageId);
		args.putInt(ARG_FLAG_FAVORITE, flagFavorite);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu is never invoked and the Move item
		// does not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		view.findViewById(R.id.message_star).setVisibility(
				getArguments().getInt(ARG_FLAG_FAVORITE) == 1 ? View.VISIBLE : View.GONE);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.message_view, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.message_move) {
			// mMessage is the row loaded in onCreateView; the move screen receives its account and
			// a one-element id array.
			MoveToActivity.startMoveToActivity(getActivity(), mMessage.mAccountKey, new long[] {mMessageId});
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
