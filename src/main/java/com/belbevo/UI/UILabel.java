/*
 * Draws text inside its rect with its own paint. '#' splits the text into pieces, each wrapped
 * with breakText to the rect width, and a piece stops drawing once another row would pass the rect
 * height. Alignment sets the x anchor, and CENTER also pads the first piece downwards when its
 * rows fit. The LOLabel constructor maps an integer alignment code and fontStyle 1 (fake bold)
 * onto the paint.
 */
package com.belbevo.UI;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.belbevo.Framework.LogManager;
import com.belbevo.Layout.LOLabel;

/**
 * 标签控件.
 */
public class UILabel extends UIObject implements UILabel2Interface {

	/**
	 * 文本.
	 */
	private String text;
	
	/**
	 * LO标签.
	 */
	public LOLabel layoutLabel;
	
	/**
	 * 构造函数.
	 */
	public UILabel() {
		super();
		/**
		 * 设置画笔
		 */
		this.paint.setAntiAlias(true);
		this.paint.setTextAlign(Paint.Align.LEFT);
		this.paint.setTextSize(16);// 默认设置显示如下尺寸

		/**
		 * 默认画笔数据
		 */
		this.paint.setFakeBoldText(false); // 默认为正常字体
		this.paint.setColor(Color.BLACK); // 默认为黑色
		// Text is never null from here until release.
		this.text = "";
	}

	/**
	 * 构造函数.
	 * 
	 * @param labelLayout
	 *            标签布局.
	 */
	public UILabel(LOLabel labelLayout) {
		this();
		this.layoutLabel = labelLayout;
		// labelLayout must not be null, since its id and style are read at once.
		this.setTag(this.layoutLabel.id);

		this.setTextAlign(labelLayout.textAlign);
		// fontStyle 1 turns fake bold on; any other value turns it off.
		this.setFakeBoldText(labelLayout.fontStyle == 1);

	}

	@Override
	public void setPosition(float px, float py) {
		// Both offsets are taken before any edge changes, so width and height are kept. For
		// example, left 10 and px 25.7 give offset 15, making left 25 and shifting right by 15.
		float offsetX = px - this.getRect().left;
		float offsetY = py - this.getRect().top;
		this.getRect().left += (int)offsetX;
		this.getRect().top += (int)offsetY;
		this.getRect().right += (int)offsetX;
		this.getRect().bottom += (int)offsetY;
	}

	@Override
	public void setText(String s) {
		// Null is ignored and the previous text stays.
		if (s != null) {
			this.text = s;
		}
	}

	@Override
	public void setTextAlign(Paint.Align textAlign) {
		this.paint.setTextAlign(textAlign);
	}
	
	public void setTextAlign(int textAlign) {
		switch (textAlign) {
		case 1:
			this.paint.setTextAlign(Paint.Align.CENTER);
			break;
			
		case 2:
			this.paint.setTextAlign(Paint.Align.RIGHT);
			break;
			
		case 0:
			this.paint.setTextAlign(Paint.Align.LEFT);
			break;
		}
	}

	@Override
	public void setFakeBoldText(boolean fakeBoldText) {
		this.paint.setFakeBoldText(fakeBoldText);
	}

	@Override
	public void setTextSize(float textSize) {
		this.paint.setTextSize(textSize);
	}

	@Override
	public void setTextColor(int textColor) {
		this.paint.setColor(textColor);
	}

	@Override
	public void release() {
		super.release();
		LogManager.Debug(UILabel.class, "release");
		this.text = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public void onDraw(Canvas canvas) {
		Rect dst = this.getRect();
		final float fSize = this.paint.getTextSize();
		// The null case arises only after release.
		final String s = this.text == null ? "" : this.text;

		float x, y;
		float[] measuredWidth = new float[2];
		x = 0;
		y = 0;
		float iDrawYPos = 0;
		final float fGap = fSize / 2; // 行间距离

		// Limit -1 keeps trailing empty pieces, so "a#" gives two pieces and the empty one only
		// adds a gap.
		String[] sAryLine = s.split("#", -1); // 根据“#”进行串拆分

		// 文本根据“#”拆分后逐行处理
		for (int i = 0; i < sAryLine.length; i++) {
			String sLine = sAryLine[i];

			// 行间距离
			if (i > 0) {
				iDrawYPos = iDrawYPos + fGap;
			}

			final int totalLength = sLine.length();
			int line = 0;

			// 检测可画出的字数和宽度
			measuredWidth[0] = 0;
			measuredWidth[1] = 0;
			// breakText returns how many leading characters fit in the rect width, so n is the
			// length of the first row; 0 skips the placement below.
			int n = this.paint.breakText(sLine, true, this.getRect().width(), measuredWidth);
			if (n > 0) {

				// 获取最大行数
				// Height 50 with text size 16 gives 3 lines.
				final int maxLine = (int) (this.getRect().height() / fSize);

				// 获取可画文本的行数, a part line counting as one
				final int iPrintLines = (sLine.length() + n - 1) / n;

				// 注意x,y 故意是 float 类型.
				switch (this.paint.getTextAlign()) {
				case CENTER:
					// Align.CENTER draws centred on x, so x is the rect's horizontal middle.
					x = dst.left + dst.width() / 2;
					if (iPrintLines <= maxLine) {
						// 行数小于最大行数,做行补齐,当然不补也行,要不
						// 居中效果不是很好.
						int iDeltaPixel_y = (int) ((maxLine - iPrintLines) * fSize);
						if (i == 0) {
							// y is a baseline, so adding fSize lowers the first row by one text
							// height. For example, with height 100 and size 16, maxLine is 6, and
							// 2 rows give a pad of 64, so y = top + 32 + 16.
							y = dst.top + iDeltaPixel_y / 2 + fSize;
						} else {
							// The padding goes above the first piece only.
							y = iDrawYPos + fSize;
						}
					} else {
						//如果iPrintLines > maxLine，那么用逐行补齐，会出现行数过多，而导致无法显示出来.
						if (i == 0) {
							y = dst.top + fSize;
						} else {
							y = iDrawYPos + fSize;
						}
					}
					break;

				case LEFT:
					x = dst.left;
					if (i == 0) {
						y = dst.top + fSize;
					} else {
						y = iDrawYPos + fSize;
					}
					break;

				case RIGHT:
					// Align.RIGHT ends each row at x, so x is the rect's right edge.
					x = dst.left + dst.width();
					if (i == 0) {
						y = dst.top + fSize;
					} else {
						y = iDrawYPos + fSize;
					}
                    break;
				}
			}

			// 输出文字.
			n = -1;
			// n starts at -1 so the loop is always entered, even for an empty piece.
			while (n != totalLength) {
				n = this.paint.breakText(sLine, true, this.getRect().width(), measuredWidth);
				if(n == 0) {
					break;
				}
				if (n > 0) {
					String sTemp = sLine.substring(0, n);

					// The last baseline drawn is kept, so the next '#' piece starts one gap plus
					// one text size below it.
					iDrawYPos = y;
					canvas.drawText(sTemp, x, y, this.paint);
					y += fSize;

					++line;

					/**
					 * 此处控制行显示
					 */
					if ((line + 1) * fSize > dst.height()) {
						// line counts rows of this piece only. With height 50 and size 16, the
						// check passes after rows 1 and 2 (32, 48) and stops after row 3 (64 >
						// 50).
						break;
					}

					if(n >= sLine.length()) {
						break;
					}
					// The rest of the piece is wrapped on the next pass.
					sLine = sLine.substring(n);
				} else {
					// 没打印的东西直接跑
					break;
				}
			}
		}
	}

}
