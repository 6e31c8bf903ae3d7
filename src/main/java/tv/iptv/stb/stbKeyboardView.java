/*
 * Draws a Keyboard's keys into an offscreen bitmap and turns touch events and D-pad keys into
 * calls on an OnKeyboardActionListener. Touch input goes from onTouchEvent through handleMotion,
 * which tracks the current and previous key and their press times, to fireKey. D-pad input moves
 * focusIndex in onKeyDown and fires the focused key directly. Changes of state call invalidateAll
 * or invalidateKey, which mark the bitmap dirty, and drawKeys repaints it. setKeyboard must be
 * called before touch input arrives, because the touch paths index keys without a null check.
 */
package tv.iptv.stb;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import ott.iptv_gen2.stb.R;

public class stbKeyboardView extends View implements View.OnClickListener {

	/**
	 * Listener for virtual keyboard events.
	 */
	public interface OnKeyboardActionListener {
		/**
		 * primaryCode is the key's first code; from touch, keyCodes is an array of nearestKeyCount
		 * entries, and from the D-pad centre key it is null.
		 */
		void onKey(int primaryCode, int[] keyCodes);

		/**
		 * Receives NOT_A_KEY after onText, because text keys have no single code.
		 */
		void onRelease(int primaryCode);

		void onPress(int primaryCode);

		void onText(CharSequence text);
	}

	private static final int NOT_A_KEY = -1; 

	/**
	 * Static, so the choice applies to every view constructed afterwards; when true the
	 * constructors hand the superclass an AudioBlockingContext instead of the given context.
	 */
	public static boolean useContextWrapper = true; 

	private static int nearestKeyCount = 12;

	private Keyboard keyboard;
	private Keyboard.Key[] keys;

	/**
	 * Both hold indices into keys; repeatKey is set only while a repeatable key is held, and while
	 * it is set, a release does not fire the key again.
	 */
	private int currentKey = NOT_A_KEY;
	private int repeatKey = NOT_A_KEY;
	private int[] keyCodes = new int[nearestKeyCount];
	private float lastTouchX;
	private float lastTouchY;
	private int lastX;
	private int lastY;
	/**
	 * Position of the previous key's last touch, reused when a release falls back to that key.
	 */
	private int savedX;
	private int savedY;
	private long downTime;
	private long lastEventTime;
	private long previousKeyTime;
	/**
	 * Milliseconds spent on the current key and on the previous key, compared on release to
	 * discard a brief slide onto a neighbouring key.
	 */
	private long pressTime;
	private Paint paint;
	private Rect padding;
	private int previousKey;
	private Drawable keyBackground;
	private int verticalCorrection;
	private float keyTextSize;
	private int keyTextColor;
	private float labelTextSize;
	private int shadowColor;
	private float shadowRadius;
	private Bitmap buffer;
	/**
	 * bufferDirty forces the bitmap size to be checked and a full repaint, while dirty only asks
	 * onDraw to repaint the invalid area.
	 */
	private boolean bufferDirty;
	private Canvas bufferCanvas;
	/**
	 * The key whose bounds set invalidRect, so drawKeys can repaint just that key; it is cleared
	 * after each drawKeys pass.
	 */
	private Key dirtyKey;
	private Rect clipRect = new Rect(0, 0, 0, 0);
	/**
	 * Used by onTouchEvent to detect changes in the number of fingers between events.
	 */
	private int lastPointerCount = 1;
	private boolean dirty;
	private OnKeyboardActionListener actionListener;
	private int[] nearestKeys = new int[nearestKeyCount];
	private Rect invalidRect = new Rect();
	/**
	 * Set by ACTION_CANCEL and setKeyboard; until the next ACTION_DOWN, handleMotion ignores every
	 * other action.
	 */
	private boolean cancelled;
	/**
	 * Index into keys of the key drawn with the focused state and fired by the D-pad centre key.
	 */
	protected int focusIndex=0;

	/**
	 * Message 3 drives key repeat: each delivery fires the held key and, because onRepeat returns
	 * true, schedules itself again 50 ms later until cancelRepeat removes it.
	 */
	Handler repeatHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 3) {
				if (onRepeat()) {
					Message repeat = Message.obtain(this,3);
					this.sendMessageDelayed(repeat,50);
				}
			}
		}
	};

	/**
	 * Measured size minus padding, recorded in onMeasure for callers of getViewHeight and
	 * getViewWidth.
	 */
	protected int viewHeight=0;
	protected int viewWidth=0;

	public stbKeyboardView(Context context, AttributeSet attrs) {
		this(useContextWrapper ? new AudioBlockingContext(context) : context,
				attrs, 0);
	}

	public stbKeyboardView(Context context, AttributeSet attrs, int defStyle) {
		super(useContextWrapper ? new AudioBlockingContext(context) : context,
				attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


		// The shared background drawable for every key; its padding, read below, insets labels and
		// icons inside each key.
		keyBackground=getResources().getDrawable(R.drawable.key);

		verticalCorrection=0;
		keyTextSize = getResources().getDimension(R.dimen.keyboardView_textSize);
		keyTextColor = 0xffffffff;
		labelTextSize = getResources().getDimension(R.dimen.keyboardView_labelSize);
		shadowColor = 0;
		shadowRadius = 0;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(0);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAlpha(255);
		padding = new Rect(0, 0, 0, 0);
		keyBackground.getPadding(padding);
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * While shifted, labels shorter than three characters that start with a lowercase letter are
	 * uppercased, so "ab" becomes "AB" but "abc" is kept as it is.
	 */
	private CharSequence adjustCase(CharSequence label) {
		if (keyboard.isShifted() && label != null && label.length() < 3
				&& Character.isLowerCase(label.charAt(0))) {
			label = label.toString().toUpperCase();
		}
		return label;
	}

	/**
	 * Out-of-range indices, including NOT_A_KEY, fire nothing; text keys report their text, and
	 * other keys report their first code followed by a release of that code.
	 */
	private void fireKey(int keyIndex, int x, int y, long eventTime) {
		if (keyIndex != NOT_A_KEY && keyIndex < keys.length) {
			final Key key = keys[keyIndex];
			if (key.text != null) {
				actionListener.onText(key.text);
				actionListener.onRelease(NOT_A_KEY);
			} else {
				int code = key.codes[0];
				int[] codes = new int[nearestKeyCount];
				Arrays.fill(codes, NOT_A_KEY);
				findKeyAt(x, y, codes);
				actionListener.onKey(code, codes);
				actionListener.onRelease(code);
			}
		}
	}

	// Returns the last of the nearest keys that contains the point, or NOT_A_KEY.
	private int findKeyAt(int eventX, int eventY, int[] filterCodes) {
		Key[] keys = this.keys;
		Arrays.fill(nearestKeys, Integer.MAX_VALUE);
		// Only the keys the Keyboard lists as near the point are tested, and the loop keeps the
		// last one that contains it, so when keys overlap, the later index wins.
		int[] nearestKeyIndices = this.keyboard.getNearestKeys(eventX,eventY);
		final int keyCount = nearestKeyIndices.length;
		int closestKey = NOT_A_KEY;
		int newIndex = NOT_A_KEY;
		for (int i = 0; i < keyCount; i++) {
			if (keys[nearestKeyIndices[i]].isInside(eventX, eventY)) {
				newIndex = nearestKeyIndices[i];
			}
		}
		if (newIndex == NOT_A_KEY) {
			newIndex = closestKey;
		}
		return newIndex;
	}

	private void drawKeys() {
		if (buffer == null || bufferDirty) {
			// The bitmap is reallocated only on first use or when a dirty buffer no longer matches
			// the view; Math.max keeps a zero-sized view from requesting a 0x0 bitmap.
			if (buffer == null || bufferDirty && (buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight())) {
				buffer = Bitmap.createBitmap(Math.max(1, getWidth()),Math.max(1, getHeight()),Bitmap.Config.ARGB_8888);
				bufferCanvas = new Canvas(buffer);
			}
			invalidateAll();
			bufferDirty = false;
		}
		final Canvas canvas = bufferCanvas;
		// REPLACE limits the drawing to invalidRect, so the CLEAR below erases only that area.
		canvas.clipRect(invalidRect,Region.Op.REPLACE);
		if (this.keyboard == null)
			return;
		final Paint paint = this.paint;
		final Drawable keyBackground = this.keyBackground;
		final Rect clipRect = this.clipRect;
		final Rect padding = this.padding;
		final int paddingLeft = getPaddingLeft();
		final int paddingTop = getPaddingTop();
		final Key[] keys = this.keys;
		final Key invalidKey = dirtyKey;

		paint.setColor(keyTextColor);


		// Only the dirty key is redrawn when the clip area lies within it
		boolean drawSingleKey = false;
		if (invalidKey != null && canvas.getClipBounds(clipRect)) {

			// The clip must fall within the dirty key's padded bounds with a one-pixel margin; a
			// key at x=10, width 50 with no padding allows a clip from 9 to 61.
			if (invalidKey.x+paddingLeft-1 <= clipRect.left && invalidKey.y+paddingTop-1 <= clipRect.top && invalidKey.x + invalidKey.width + paddingLeft + 1 >= clipRect.right && invalidKey.y + invalidKey.height + paddingTop + 1 >= clipRect.bottom) {
				drawSingleKey = true;
			}
		}
		canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
		final int keyCount = keys.length;
		for (int i = 0; i < keyCount; i++) {
			final Key key = keys[i];
			if (drawSingleKey && invalidKey != key) {
				continue;
			}
			final int[] drawableState = key.getCurrentDrawableState();

			// The focused key is drawn as focused in a focused window, whatever its own pressed
			// state.
			if(this.focusIndex==i){
				keyBackground.setState(new int[]{android.R.attr.state_window_focused, android.R.attr.state_focused});
			}
			else
				keyBackground.setState(drawableState);

			String label = key.label == null ? null : adjustCase(key.label).toString();

			final Rect bounds = keyBackground.getBounds();
			// Bounds are reset only when this key's size differs from the previous key's, because
			// one drawable is shared by all keys.
			if (key.width != bounds.right || key.height != bounds.bottom) {
				keyBackground.setBounds(0, 0, key.width, key.height);
			}
			// Each key is drawn in its own coordinates; the translation is undone at the end of
			// the loop.
			canvas.translate(key.x + paddingLeft, key.y + paddingTop);
			keyBackground.draw(canvas);

			if (label != null) {
				// Multi-character labels use the label size and a bold typeface.
				if (label.length() > 1 && key.codes.length < 2) {
					paint.setTextSize(labelTextSize);
					paint.setTypeface(Typeface.DEFAULT_BOLD);
				} else {
					paint.setTextSize(keyTextSize);
					paint.setTypeface(Typeface.DEFAULT);
				}
				paint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
				// Text is centred in the area inside the background padding; the baseline is that
				// area's middle plus half of (text size minus descent).
				canvas.drawText(label,(key.width - padding.left - padding.right) / 2 + padding.left,
								(key.height - padding.top - padding.bottom) / 2 + (paint.getTextSize() - paint.descent()) / 2 + padding.top,
								 paint);
				// The shadow is removed so it does not carry over to later drawing with the shared
				// paint.
				paint.setShadowLayer(0, 0, 0, 0);
			} else if (key.icon != null) {
				final int drawableX = (key.width - padding.left - padding.right - key.icon.getIntrinsicWidth()) / 2 + padding.left;
				final int drawableY = (key.height - padding.top - padding.bottom - key.icon.getIntrinsicHeight()) / 2 + padding.top;
				canvas.translate(drawableX, drawableY);
				key.icon.setState(drawableState);
				key.icon.setBounds(0, 0, key.icon.getIntrinsicWidth(), key.icon.getIntrinsicHeight());
				key.icon.draw(canvas);
				canvas.translate(-drawableX, -drawableY);
			}
			canvas.translate(-key.x - paddingLeft, -key.y - paddingTop);
		}
		dirtyKey = null;

		dirty = false;
		invalidRect.setEmpty();
	}

	private boolean handleMotion(MotionEvent me, boolean useKeyIndices) {
		// Coordinates are made relative to the padded area so they match key positions.
		int x = (int) me.getX() - getPaddingLeft();
		int y = (int) me.getY() - getPaddingTop();
		if (y >= -verticalCorrection)
			y += verticalCorrection;
		final int action = me.getAction();
		final long eventTime = me.getEventTime();
		int keyIndex = findKeyAt(x, y, null);
		// After a cancel, moves and releases are swallowed until a new press starts a fresh
		// sequence.
		if (cancelled && action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_CANCEL) {
			return true;
		}
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				cancelled = false;
				savedX = x;
				savedY = y;
				pressTime = 0;
				previousKeyTime = 0;
				previousKey = NOT_A_KEY;
				currentKey = keyIndex;
				downTime = me.getEventTime();
				lastEventTime = downTime;
				// Touches outside every key report 0 as the pressed code.
				actionListener.onPress(currentKey != NOT_A_KEY ? keys[currentKey].codes[0] : 0);
				if (currentKey >= 0 && keys[currentKey].repeatable) {
					repeatKey = currentKey;
					Message msg = repeatHandler.obtainMessage(3);
					repeatHandler.sendMessageDelayed(msg,(400));
					// A repeatable key fires once at once and then, after 400 ms, every 50 ms
					// through repeatHandler.
					onRepeat();
					if(cancelled)
						repeatKey=NOT_A_KEY;
					break;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (keyIndex != NOT_A_KEY) {
					if (currentKey == NOT_A_KEY) {
						currentKey = keyIndex;
						pressTime = eventTime - downTime;

					} else {
						if (keyIndex != currentKey) {
							// While a key repeats, sliding to another key does not change
							// currentKey.
							if (repeatKey == NOT_A_KEY) {
								previousKey = currentKey;
								previousKeyTime = pressTime + eventTime
										- lastEventTime;
								savedX = lastX;
								savedY = lastY;

								currentKey = keyIndex;
								pressTime = 0;
							}
						} else {
							pressTime += eventTime - lastEventTime;
						}
					}
				}

				lastEventTime = eventTime;
				break;

			case MotionEvent.ACTION_UP:
				cancelRepeat();
				if (keyIndex == currentKey) {
					pressTime += eventTime - lastEventTime;
				} else {
					previousKey = currentKey;
					previousKeyTime = pressTime + eventTime - lastEventTime;
					currentKey = keyIndex;
					pressTime = 0;
				}
				// A release within 70 ms of sliding onto a new key, and shorter than the time on
				// the previous key, fires the previous key at its saved position; for example, 200
				// ms on A then 30 ms on B fires A.
				if (pressTime < previousKeyTime && pressTime < 70
						&& previousKey != NOT_A_KEY) {
					currentKey = previousKey;
					x = savedX;
					y = savedY;
				}
				Arrays.fill(keyCodes, NOT_A_KEY);

				// A repeated key already fired while held, so it does not fire again on release.
				if (repeatKey == NOT_A_KEY && !cancelled)
					fireKey(currentKey, x, y, eventTime);
				invalidateKey(keyIndex);
				repeatKey = NOT_A_KEY;
				break;

			case MotionEvent.ACTION_CANCEL:
				cancelRepeat();
				cancelled = true;
				repeatKey = NOT_A_KEY;
				invalidateKey(currentKey);
				break;
		}
		lastX = x;
		lastY = y;
		return true;
	}

	private void cancelRepeat() {
		repeatHandler.removeMessages(3);
	}

	private boolean onRepeat() {

		// Fires currentKey at the repeat key's top-left corner; rk is read only for those
		// coordinates.
		Key rk = keys[repeatKey];
		fireKey(currentKey,rk.x,rk.y,0);
		return true;
	}

	public void invalidateKey(int keyIndex) {
		if (keys == null)
			return;
		if(keyIndex>=0 && keyIndex<keys.length){
			Key key = keys[keyIndex];
			dirtyKey = key;
			invalidRect.union(key.x + getPaddingLeft(), key.y + getPaddingTop(),key.x + key.width + getPaddingLeft(), key.y + key.height + getPaddingTop());
			// Repaints the bitmap at once so the next onDraw only copies it, then invalidates just
			// the key's rectangle.
			drawKeys();
			invalidate(key.x + getPaddingLeft(), key.y + getPaddingTop(),key.x + key.width + getPaddingLeft(), key.y + key.height + getPaddingTop());

		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		releaseBuffers();
	}
	
	public void releaseBuffers(){
		// Stops pending repeats so no message uses the view after its bitmap is dropped; the
		// bitmap is recreated on the next draw.
		cancelRepeat();
		buffer = null;
		bufferCanvas = null;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Redraws into the bitmap only when something was invalidated, then copies the whole
		// bitmap to the screen.
		if (dirty || buffer == null || bufferDirty) {
			drawKeys();
		}
		canvas.drawBitmap(buffer, 0, 0, null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int nextFocus;
		if(null==keyboard)
			return false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				if(focusIndex<keys.length && focusIndex>=0){
					// Returns false when no key lies above, so the event can move focus away from
					// this view; DOWN returns true even when no key lies below.
					nextFocus = findNextKey(focusIndex,keys[focusIndex],true);
					if(nextFocus>=0) {
						focusIndex = nextFocus;
						invalidateAll();
					}
					else
						return false;
				}
				return true;

			case KeyEvent.KEYCODE_DPAD_DOWN:
				if(focusIndex<keys.length && focusIndex>=0){
					nextFocus = findNextKey(focusIndex,keys[focusIndex],false);
					if(nextFocus>=0) {
						focusIndex = nextFocus;
						invalidateAll();
					}
				}
				return true;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				// Left and right step through the key list in order, so focus wraps from one row's
				// end to the next row's start.
				if(focusIndex>0) {
					nextFocus = focusIndex - 1;
					focusIndex = nextFocus;
					invalidateAll();
				}
				return true;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if(focusIndex<(keys.length-1)) {
					nextFocus = focusIndex + 1;
					focusIndex = nextFocus;
					invalidateAll();
				}
				return true;

			case KeyEvent.KEYCODE_DPAD_CENTER:
				if(focusIndex<0 || focusIndex>=keys.length)
					break;
				Key key = keys[focusIndex];
				if (key.text != null) {
					actionListener.onText(key.text);
					actionListener.onRelease(NOT_A_KEY);
				} else {
					int code = key.codes[0];
					// D-pad presses report no neighbouring codes and return false after firing.
					actionListener.onKey(code,null);
					actionListener.onRelease(code);
				}
				break;
		}
		return false;
	}

	protected int findNextKey(int keyPosition,Key key,boolean up){
		int closestKeyDist = 0x0FFFFFFF;
		// The search measures squared distances from the current key's centre.
		int centerX = key.x+key.width/2;
		int centerY = key.y+key.height/2;
		int closestKey = NOT_A_KEY;

		for(int i=0;i<keys.length;i++){
			if (i == keyPosition) continue;
			if (up){
				// stop at the first key that is not above
				if(keys[i].y>=key.y)  return closestKey;
				// found key above
				int dist = keys[i].squaredDistanceFrom(centerX, centerY);
				if (dist < closestKeyDist) {
					closestKey=i;
					closestKeyDist=dist;
				}
			}
			else{
				// Downward search scans every key and skips those at the same row or above.
				if(keys[i].y<=key.y)  continue;
				// found key below
				int dist = keys[i].squaredDistanceFrom(centerX, centerY);
				if (dist < closestKeyDist) {
					closestKey=i;
					closestKeyDist=dist;
				}
			}
		}
		return closestKey;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		viewWidth = width-getPaddingRight()-getPaddingLeft();
		viewHeight = height-getPaddingTop()-getPaddingBottom();
		if (keyboard == null) {
			setMeasuredDimension(width, height);
		}
		else {
			int dimensionW = keyboard.getMinWidth() + getPaddingLeft() + getPaddingRight();
			int dimensionH = keyboard.getHeight() + getPaddingTop() + getPaddingBottom();
			// The width falls back to the available width only when that is less than 10 px wider
			// than the keyboard's width plus padding; with 900 needed, 905 available gives 905 and
			// 1000 available gives 900.
			setMeasuredDimension((MeasureSpec.getSize(widthMeasureSpec)<dimensionW+10)?MeasureSpec.getSize(widthMeasureSpec):dimensionW, dimensionH);
		}
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		boolean result;
		final int pointerCount = me.getPointerCount();
		final int action = me.getAction();
		final long now = me.getEventTime();
		// A change in finger count is turned into a synthetic press or release, so handleMotion
		// only ever sees one pointer.
		if (pointerCount != lastPointerCount) {
			if (pointerCount == 1) {
				// Dropping back to one finger starts a new press at that finger's position; if
				// this event is also the release, it is handled straight after.
				MotionEvent down = MotionEvent.obtain(now, now,MotionEvent.ACTION_DOWN, me.getX(), me.getY(), me.getMetaState());
				result = handleMotion(down,false);
				down.recycle();
				if (action == MotionEvent.ACTION_UP) {
					result = handleMotion(me,true);
				}
			} else {
				// A second finger releases the single-finger press at its last recorded position.
				MotionEvent up = MotionEvent.obtain(now, now,MotionEvent.ACTION_UP, lastTouchX, lastTouchY, me.getMetaState());
				result = handleMotion(up,true);
				up.recycle();
			}
		} else {
			if (pointerCount == 1) {
				result = handleMotion(me,false);
				lastTouchX = me.getX();
				lastTouchY = me.getY();
			} else {
				// Events with several fingers and an unchanged count are consumed without action.
				result = true;
			}
		}
		lastPointerCount = pointerCount;
		return result;
	}

	public Keyboard getKeyboard() {
		return keyboard;
	}

	protected OnKeyboardActionListener getOnKeyboardActionListener() {
		return actionListener;
	}

	public int getViewHeight(){
		return viewHeight;
	}

	public int getViewWidth(){
		return viewWidth;
	}

	public void invalidateAll() {
		// Marks the whole view for repainting; drawKeys clears invalidRect when it has drawn.
		invalidRect.union(0, 0, getWidth(), getHeight());
		dirty = true;
		invalidate();
	}

	public boolean isShifted() {
		if (keyboard != null) {
			return keyboard.isShifted();
		}
		return false;
	}

	public boolean setShifted(boolean shifted) {
		if (keyboard != null) {
			if (keyboard.setShifted(shifted)) {
				invalidateAll();
				return true;
			}
		}
		return false;
	}



	public void setKeyboard(Keyboard keyboard) {
		int lastKey = 0;
		// The focused key's first code is remembered so focus can land on the key with the same
		// code in the new layout; a code of 0 counts as none.
		if(null!=keys && focusIndex>=0 && focusIndex<keys.length)
			lastKey = keys[focusIndex].codes[0];
		cancelRepeat();
		repeatKey = NOT_A_KEY;
		this.keyboard = keyboard;
		List<Keyboard.Key> keys = keyboard.getKeys();
		this.keys = keys.toArray(new Keyboard.Key[keys.size()]);
		focusIndex=0;
		if(lastKey!=0){
			for(int i=0;i<this.keys.length;i++){
				if(lastKey==this.keys[i].codes[0]) {
					focusIndex = i;
					break;
				}
			}
		}
		requestLayout();
		// Mark the buffer dirty; it is reallocated on the next draw if the size changed.
		bufferDirty = true;
		invalidateAll();
		// Any touch sequence in progress is ignored until the next press, because its key indices
		// referred to the old layout.
		cancelled = true;
	}

	public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
		actionListener = listener;
	}

	/**
	 * Hands out every system service of the wrapped context except the audio service, for which it
	 * returns null.
	 */
	public static class AudioBlockingContext extends ContextWrapper {
		Context appContext;

		public AudioBlockingContext(Context base) {
			super(base);
			appContext = base;
		}

		@Override
		public Object getSystemService(String name) {
			return AUDIO_SERVICE.equals(name) ? null : appContext.getSystemService(name);
		}
	}
}
