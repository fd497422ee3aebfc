/*
 * Feeds a grid of faces from a caller-supplied list of IconResolver, one cell per entry. Each cell
 * shows the face's image, taken from a resource id when one resolves or else decoded from a file
 * path, and a label made from its icon set by ExpressUtil.extractText.
 */
package com.evletix.chat.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletix.chat.R;
import com.evletix.chat.talk.IconResolver;
import com.evletix.chat.utils.ExpressUtil;

import java.util.List;

/**
 * 表情区域的GridView的Adapter
 * 
 */
public class FaceAdapter extends BaseAdapter {
	/**
	 * 上下文引用
	 */
	private Context context = null;

	/**
	 * 表情列表
	 */
	private List<IconResolver> faces = null;

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文引用
	 * @param faces
	 *            表情列表
	 */
	public FaceAdapter(Context context, List<IconResolver> faces) {
		this.context = context;
		this.faces = faces;
	}

	/**
	 * 获取元素的数量
	 * 
	 */
	@Override
	public int getCount() {
		// The list is kept as passed in the constructor, so its size at call time is the cell
		// count.
		return this.faces.size();
	}

	/**
	 * 获取指定的元素
	 * 
	 */
	@Override
	public Object getItem(int position) {
		return this.faces.get(position);
	}

	/**
	 * 获取ID
	 * 
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 获取组件
	 * 
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 获得指定的表情
		IconResolver face = this.faces.get(position);
		// 如果没有View
		if (convertView == null) {
			// Inflated without a parent; recycled views skip this step and are only refilled
			// below.
			convertView = LayoutInflater.from(this.context).inflate(R.layout.item_face, null);
		}
		// 表情
		ImageView faceImageView = (ImageView) convertView.findViewById(R.id.iv_face);
		// 如果有资源ID则使用资源, 否则从文件解码
		int res = face.resolveIconId();
		// A resolved id of zero or less means no resource, so iconBaseName is used as a file path;
		// if decoding fails the bitmap is null and the image is left empty.
		if (res > 0) {
			faceImageView.setImageResource(res);
		} else {
			faceImageView.setImageBitmap(BitmapFactory.decodeFile(face.iconBaseName));
		}
		// 表情名称
		TextView markTextView = (TextView) convertView.findViewById(R.id.tv_mark_name);

		markTextView.setText(ExpressUtil.extractText(face.iconSet));

		return convertView;
	}
}
