/*
 * Builds the default emoji panel: a ViewPager whose pages are grids of up to eight faces, with a
 * dot indicator below. onCreateView inflates the layout once, sets up the pager and its adapter,
 * then calls buildExpressionPages, which turns ChatManager's name-to-value map into sorted
 * IconResolver entries, splits them into pages and adds one ExpressionGridView with its own
 * FaceAdapter per page. gridViews and expressionPages grow in step, so pager page k, grid k and
 * face list k match. Taps look up the face from the pager's current page, and the long-press
 * preview toggles a flag on the pager.
 */
package com.evletix.chat.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.viewpagerindicator.CirclePageIndicator;
import com.evletix.chat.R;
import com.evletix.chat.adapter.FaceAdapter;
import com.evletix.chat.talk.ChatManager;
import com.evletix.chat.talk.ContactComparator;
import com.evletix.chat.talk.IconResolver;
import com.evletix.chat.view.ExpressionGridView;
import com.evletix.chat.view.ExpressionViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DefalutExpressFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	/**
	 * 内容区域
	 */
	private View rootView = null;
	/**
	 * 表情区域的ViewPager
	 */
	private ExpressionViewPager viewPager = null;

	/**
	 * 所有的ExpressionGridView
	 */
	private List<View> gridViews = null;

	/**
	 * 表情页的表情列表
	 */
	private List<List<IconResolver>> expressionPages = null;

	/**
	 * 所有的FaceAdapter
	 */
	private List<BaseAdapter> gridAdapters = null;

	/**
	 * 上下文引用
	 */
	private Context context = null;

	/**
	 * 表情区域ViewPager的Adapter
	 */
	private MyPageAdapter pageAdapter;

	private ContactComparator comparator;
	// 表情选择后回调
	private ExpressionSelectListener selectListener = null;

	public interface ExpressionSelectListener {

	}

	/**
	 * Builds the emoji pages. It runs once, from onCreateView() when rootView is first created; a second call
	 * would append a duplicate set of pages. context, viewPager, pageAdapter, gridViews and
	 * expressionPages must already be set.
	 */
	private void buildExpressionPages() {
		comparator = new ContactComparator();
		// 初始化所有的FaceAdapter
		gridAdapters = new ArrayList<BaseAdapter>();

		// Called before ChatManager.emojiNames is read on the next line.
		ChatManager.loadEmojiNames();
		HashMap<String, String> map = ChatManager.emojiNames;
		// One callback shared by every grid: it sets the pager's long-press flag while a preview
		// is shown and clears it when the preview is hidden.
		ExpressionGridView.OnShowExpressionPreview showExpression = new ExpressionGridView.OnShowExpressionPreview() {
			@Override
			public void ShowExpressionPreview() {
				viewPager.setIsItemLongPress(true);
			}

			@Override
			public void HideExpressionPreview() {
				viewPager.setIsItemLongPress(false);
			}
		};

		// 初始化表情集合
		List<IconResolver> emotions = new ArrayList<IconResolver>();
		// 遍历表情集合
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
		IconResolver face = null;
		// Each map entry becomes one face: the key goes to iconSet, later shown as the label, and
		// the value to iconBaseName, which FaceAdapter decodes as a file when no resource id
		// resolves.
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			// 表情
			face = new IconResolver();
			// 表情名称
			face.iconSet = entry.getKey();
			// 表情
			face.iconBaseName = entry.getValue();
			// 添加表情
			emotions.add(face);
		}
		// HashMap iteration order is unspecified, so sorting fixes the order in which faces fill
		// the pages.
		Collections.sort(emotions, comparator); // 排序
		// 临时集合
		List<IconResolver> emoticonsTempList = null;
		// 遍历表情
		int i = 0;
		// Every eighth face (i = 0, 8, 16, ...) starts a new page; with 20 faces this gives pages
		// of 8, 8 and 4.
		for (IconResolver emo : emotions) {

			// 如果是第一个或者是8的倍数

			if ((i % 8) == 0) {

				// The new list is shared by expressionPages, the grid and its FaceAdapter, so
				// faces added to it below appear in all three.
				emoticonsTempList = new ArrayList<IconResolver>();
				// 添加到表情集合
				this.expressionPages.add(emoticonsTempList);

				// 创建表情的ExpressionGridView
				ExpressionGridView gridView = new ExpressionGridView(this.context, emoticonsTempList);
				gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
				gridView.setOnItemClickListener(this);
				// Four columns with eight faces per page gives at most two rows per grid.
				gridView.setNumColumns(4);
				gridView.setBackgroundColor(Color.TRANSPARENT);
				gridView.setHorizontalSpacing(10);
				gridView.setVerticalSpacing(5);
				gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				gridView.setCacheColorHint(Color.TRANSPARENT);
				gridView.setPadding(5, 0, 5, 0);
				gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
				gridView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
				gridView.setGravity(Gravity.CENTER);
				gridView.setShowExpressionPreview(showExpression);
				// This listener replaces the one set just above, since a grid holds a single item
				// click listener.
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					/**
					 * 点击情况
					 * 
					 * @param parent
					 * @param view
					 * @param position
					 * @param id
					 */
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The current pager item is the visible grid, and its list is the one
						// backing that grid, so position indexes it directly.
						int curIndex = viewPager.getCurrentItem();
						List<IconResolver> facesPage = DefalutExpressFragment.this.expressionPages.get(curIndex);
						IconResolver face = facesPage.get(position);

						if (DefalutExpressFragment.this.selectListener != null && face != null) {
							ExpressionSelectListener listener = DefalutExpressFragment.this.selectListener;
						}
					}
				});

				// 初始化表情Adapter
				FaceAdapter adapter = new FaceAdapter(context, emoticonsTempList);
				// 设置适配器
				gridView.setAdapter(adapter);
				// 添加到Adapter集合
				this.gridAdapters.add(adapter);
				// 添加每屏的ExpressionGridView
				this.gridViews.add(gridView);
				// Called after each page is appended so the pager's count, read from
				// gridViews.size(), stays current.
				this.pageAdapter.notifyDataSetChanged();
			}

			// 添加表情
			emoticonsTempList.add(emo);
			i++;
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 判断内容区域是否为null
		if (this.rootView == null) {
			// 导入布局
			this.rootView = inflater.inflate(R.layout.fragment_show_express, null, false);
			// These fields must be set before buildExpressionPages, which reads context, viewPager and
			// pageAdapter and appends to both lists.
			this.context = inflater.getContext();
			// 初始化ExpressionGridView的集合
			this.gridViews = new ArrayList<View>();
			// 初始化表情页的表情集合
			this.expressionPages = new ArrayList<List<IconResolver>>();

			// 表情区域的ViewPager
			this.viewPager = (ExpressionViewPager) rootView.findViewById(R.id.pager);
			// 设置适配器
			this.pageAdapter = new MyPageAdapter();
			// The adapter is set while gridViews is still empty; pages appear through the notify
			// calls made while building.
			viewPager.setAdapter(pageAdapter);

			// 小圆点指示器
			CirclePageIndicator indicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
			// 设置ViewPager
			indicator.setViewPager(viewPager);
			// 设置页面指示器的颜色
			indicator.setFillColor(getResources().getColor(R.color.titlebg));
			indicator.setPageColor(Color.GRAY);
			// Runs only inside this null check, so pages are built once per fragment instance.
			buildExpressionPages();
		}
		// 获得其父视图
		ViewGroup parent = (ViewGroup) this.rootView.getParent();
		// 将内容区域从其父控件中移除
		if (parent != null) {
			// The cached root may still belong to the old container, and a view with a parent
			// cannot be added again.
			parent.removeView(rootView);
		}
		return this.rootView;
	}

	public class MyPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return gridViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the grid itself as the key, so an identity comparison is
			// enough.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {

			// The default keeps each page at its position; pages are only appended, never moved.
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(gridViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {

			((ViewPager) container).addView(gridViews.get(position));
			return gridViews.get(position);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}
}
