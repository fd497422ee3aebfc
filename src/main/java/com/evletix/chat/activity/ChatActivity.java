package com.evletix.chat.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.photoselector.model.PhotoModel;
import com.viewpagerindicator.CirclePageIndicator;
import com.evletix.chat.R;
import com.evletix.chat.fragment.ChatFragment;
import com.evletix.chat.fragment.ExpressFragment;
import com.evletix.chat.talk.ChatItem;
import com.evletix.chat.talk.ChatMessage;
import com.evletix.chat.talk.IconResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * One conversation: the chat page and the expression page in a pager. The chat is chosen by the
 * extras user_id and group_id, or by a serialized ChatItem under friend.
 */
public class ChatActivity extends BaseActivity {
	/**
	 * Each gets every touch of the screen before the views do.
	 */
	public List<TouchListener> touchListeners = new ArrayList<TouchListener>();
	private ChatFragment chatFragment;
	private CirclePageIndicator indicator;

	public interface TouchListener {
		boolean onTouch(MotionEvent e);
	}

	// A tapped expression is sent as text: its key, which the chat shows as its picture.
	private ExpressFragment.OnExpressClickListener expressClickListener = new ExpressFragment.OnExpressClickListener() {
		@Override
		public void onItemClick(int index, IconResolver expression) {
			chatFragment.sendMessage(ChatMessage.RECV_STATE_OWN, ChatMessage.TYPE_TEXT, expression.iconSet);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		Intent intent = getIntent();
		final int userId = intent.getIntExtra("user_id", -1);
		final int groupId = intent.getIntExtra("group_id", -1);
		final ChatItem friend = (ChatItem) intent.getSerializableExtra("friend");

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Page 0 is the chat, page 1 the expressions, album and camera.
				if (position == 0) {
					return ChatFragment.newInstance(userId, groupId, friend);
				}
				return ExpressFragment.newInstance(userId, groupId, friend);
			}

			@Override
			public int getCount() {
				return 2;
			}
		});
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);
		indicator.setFillColor(getResources().getColor(R.color.titlebg));
		indicator.setPageColor(Color.GRAY);
	}

	/**
	 * Also reached by the pages the fragment manager restores, which the adapter does not create
	 * again.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof ChatFragment) {
			chatFragment = (ChatFragment) fragment;
		} else if (fragment instanceof ExpressFragment) {
			((ExpressFragment) fragment).listener = expressClickListener;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A listener that returns true consumes the touch.
		for (TouchListener listener : touchListeners) {
			if (listener.onTouch(ev)) {
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	public void showIndicator() {
		indicator.setVisibility(View.VISIBLE);
	}

	public void hideIndicator() {
		indicator.setVisibility(View.GONE);
	}

	/**
	 * Sends the picture at path as an image message.
	 */
	public void sendImage(String path) {
		chatFragment.sendMessage(ChatMessage.RECV_STATE_OWN, ChatMessage.TYPE_IMAGE, path);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 2 is the album, started by ExpressFragment: each chosen picture is sent.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			if (data == null) return;
			List<PhotoModel> photos = (List<PhotoModel>) data.getSerializableExtra("photos");
			if (photos == null) return;
			for (PhotoModel photo : photos) {
				sendImage(photo.getOriginalPath());
			}
		}
	}
}
