/*
 * Gathers Android key, gamepad-axis and touch events into bitmasks and per-slot coordinates that a
 * frame loop polls. handleKey, handleAnalogKey and handleMotion change the "now" masks and the
 * touch slot arrays as events arrive. updateInput, called once per frame, compares them with the
 * previous frame to build press and release edge masks, clears the per-frame movement mask and
 * counts down the BACK auto-release. Every method that changes this state is synchronized on the
 * instance, so event delivery and the frame update do not interleave.
 */
package jp.co.norlelix.android.plandroid;

import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class PlAndroidSensor {

	private static final boolean Verbose = false;
	private static final boolean Debug = false;
	private static final boolean Info = false;

	private static final String TAG = "PlAndroid";
	private static final String SUBTAG = "MySensor";

	/**
	 * Number of touch slots; bit p of every touch_* mask is slot p, so pointers beyond the fourth
	 * are ignored.
	 */
	public final int MAX_TOUCH_PTR = 4;
	public int touch_offset_x; // タッチ座標から差し引くオフセット値
	public int touch_offset_y;
	public int touch_max_x;
	public int touch_max_y;
	public int touch_ptr_max;
	public int touch_count;
	public int touch_moving_b; // 0x00........ [0,ptr_max) が MOVE または DOWN した
	public int touch_now_b; // 0x00........ [0,ptr_max) が ON か否か
	public int touch_last_b; // 0x00........ [0,ptr_max) が ON か否か（前フレーム）
	public int touch_on_b; // 0x00........ [0,ptr_max) が ON になった時に立つフラグ
	public int touch_off_b; // 0x00........ [0,ptr_max) が OFF になった時に立つフラグ
	public int touch_move_b; // 0x00........ [0,ptr_max) が MOVE で且つ、XYの座標が前回と異なった時に立つフラグ
	public int touch_last_ptr;
	public int[] touch_start_x = new int[MAX_TOUCH_PTR];
	public int[] touch_start_y = new int[MAX_TOUCH_PTR];
	public int[] touch_move_x = new int[MAX_TOUCH_PTR];
	public int[] touch_move_y = new int[MAX_TOUCH_PTR];
	/**
	 * Android pointer id that owns each slot, where -1 marks a free slot; the constructor and
	 * releases set -1.
	 */
	public int[] touch_id = new int[MAX_TOUCH_PTR];

	/**
	 * Index 0 is fed by AXIS_X/AXIS_Y and index 1 by AXIS_Z/AXIS_RZ, scaled by 1024 with Y
	 * negated.
	 */
	public int[] analog_stick_x = new int[2];
	public int[] analog_stick_y = new int[2];

	public int key_now_b; // 0x........ KEY_BIT_* のビットが ON か否か
	public int key_last_b;
	public int key_on_b;
	public int key_off_b;
	public int[] debug = new int[2];

	/**
	 * Bit positions inside the key_* masks; KEY_BIT_SELECT is bit 31, so key_now_b turns negative
	 * while it is held.
	 */
	private static final int KEY_BIT_UP = 0;
	private static final int KEY_BIT_DOWN = 1;
	private static final int KEY_BIT_LEFT = 2;
	private static final int KEY_BIT_RIGHT = 3;
	private static final int KEY_BIT_BUTTON1 = 4;
	private static final int KEY_BIT_BUTTON2 = 5;
	private static final int KEY_BIT_BUTTON3 = 6;
	private static final int KEY_BIT_BUTTON4 = 7;
	private static final int KEY_BIT_BUTTON5 = 8;
	private static final int KEY_BIT_BUTTON6 = 9;
	private static final int KEY_BIT_L1 = 10;
	private static final int KEY_BIT_L2 = 11;
	private static final int KEY_BIT_L3 = 12;
	private static final int KEY_BIT_R1 = 13;
	private static final int KEY_BIT_R2 = 14;
	private static final int KEY_BIT_R3 = 15;
	private static final int KEY_BIT_BACK = 20;
	private static final int KEY_BIT_MODE = 18;
	private static final int KEY_BIT_MENU = 19;
	private static final int KEY_BIT_START = 30;
	private static final int KEY_BIT_SELECT = 31;
	private static final int KEY_BIT_NONE = -1;
	
	private static final int KEY_BIT_BTN_A = 24;
	private static final int KEY_BIT_BTN_B = 25;
	private static final int KEY_BIT_BTN_X = 26;
	private static final int KEY_BIT_BTN_Y = 27;
	private static final int KEY_BIT_BTN_L1 = 28;
	private static final int KEY_BIT_BTN_R1 = 29;

	public PlAndroidSensor() {
		for (int i = 0; i < MAX_TOUCH_PTR; i++)
			touch_id[i] = -1;
	}

	// BACK キーのビットを自動で OFF にするまでの updateInput の残り回数
	private int back_key_cnt = 0;

	/**
	 * Always returns 0 and does nothing below API 12. It reads the current value of axis ids 0
	 * through 0x2f on pointer 0 and snaps any value with magnitude under 0.1 to 0, so stick drift
	 * does not register.
	 */
	public synchronized int handleAnalogKey(MotionEvent event) {

		int key_type = KEY_BIT_NONE;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
			return 0;

		for (int i = 0; i <= 0x2f; i++) {
			float v = event.getAxisValue(i, 0);
			if (-0.1f < v && v < 0.1f)
				v = 0;

			switch (i) {
			case MotionEvent.AXIS_X:
				// For example v = 0.5 gives 512, and v = 0.5 on AXIS_Y gives -512.
				analog_stick_x[0] = (int) (v * +1024.f);
				break;
			case MotionEvent.AXIS_Y:
				analog_stick_y[0] = (int) (v * -1024.f);
				break;
			case MotionEvent.AXIS_Z:
				analog_stick_x[1] = (int) (v * +1024.f);
				break;
			case MotionEvent.AXIS_RZ:
				analog_stick_y[1] = (int) (v * -1024.f);
				break;

			// The hat acts as a three-way switch: negative sets LEFT and clears RIGHT, positive
			// does the reverse, and zero clears both. For v = -1, key_type is LEFT, the v >= 0
			// test fails so LEFT survives, the v <= 0 test clears RIGHT, and LEFT is then set.
			case MotionEvent.AXIS_HAT_X:
				key_type = KEY_BIT_NONE;
				if (v < 0)
					key_type = KEY_BIT_LEFT;
				if (v > 0)
					key_type = KEY_BIT_RIGHT;
				if (v >= 0)
					key_now_b &= ~(1 << KEY_BIT_LEFT);
				if (v <= 0)
					key_now_b &= ~(1 << KEY_BIT_RIGHT);
				if (key_type != KEY_BIT_NONE)
					key_now_b |= 1 << key_type;
				break;
			case MotionEvent.AXIS_HAT_Y:
				key_type = KEY_BIT_NONE;
				if (v < 0)
					key_type = KEY_BIT_UP;
				if (v > 0)
					key_type = KEY_BIT_DOWN;
				if (v >= 0)
					key_now_b &= ~(1 << KEY_BIT_UP);
				if (v <= 0)
					key_now_b &= ~(1 << KEY_BIT_DOWN);
				if (key_type != KEY_BIT_NONE)
					key_now_b |= 1 << key_type;
				break;
			default:
				continue;
			}

		}
		return 0;
	}

	/**
	 * Maps a key code to one bit and returns 1 when it is mapped, or 0 with the masks untouched.
	 * Several keyboard letters and numbered gamepad buttons share the same bit. debug keeps the
	 * last code and bit for inspection, including unmapped codes, which give -1.
	 */
	public synchronized int handleKey(KeyEvent event) {

		int action = event.getAction();
		int keyCode = event.getKeyCode();
		int meta = event.getMetaState();

		int key_type = KEY_BIT_NONE;

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			key_type = KEY_BIT_UP;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			key_type = KEY_BIT_DOWN;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			key_type = KEY_BIT_LEFT;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			key_type = KEY_BIT_RIGHT;
			break;

		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_Z:
		case KeyEvent.KEYCODE_N:
		case KeyEvent.KEYCODE_BUTTON_A:
		case KeyEvent.KEYCODE_BUTTON_1:
			key_type = KEY_BIT_BTN_A;
			break;
		case KeyEvent.KEYCODE_M:
		case KeyEvent.KEYCODE_X:
		case KeyEvent.KEYCODE_BUTTON_B:
		case KeyEvent.KEYCODE_BUTTON_2:
			key_type = KEY_BIT_BTN_B;
			break;
		case KeyEvent.KEYCODE_A:
		case KeyEvent.KEYCODE_J:
		case KeyEvent.KEYCODE_BUTTON_X:
		case KeyEvent.KEYCODE_BUTTON_3:
			key_type = KEY_BIT_BTN_X;
			break;
		case KeyEvent.KEYCODE_S:
		case KeyEvent.KEYCODE_K:
		case KeyEvent.KEYCODE_BUTTON_Y:
		case KeyEvent.KEYCODE_BUTTON_4:
			key_type = KEY_BIT_BTN_Y;
			break;
		case KeyEvent.KEYCODE_Q:
		case KeyEvent.KEYCODE_U:
		case KeyEvent.KEYCODE_BUTTON_L1:
		case KeyEvent.KEYCODE_BUTTON_5:
			key_type = KEY_BIT_BTN_L1;
			break;
		case KeyEvent.KEYCODE_W:
		case KeyEvent.KEYCODE_I:
		case KeyEvent.KEYCODE_BUTTON_R1:
		case KeyEvent.KEYCODE_BUTTON_6:
			key_type = KEY_BIT_BTN_R1;
			break;
		case KeyEvent.KEYCODE_BUTTON_START:
			key_type = KEY_BIT_START;
			break;
		case KeyEvent.KEYCODE_BUTTON_SELECT:
			key_type = KEY_BIT_SELECT;
			break;
		case KeyEvent.KEYCODE_MENU:
			key_type = KEY_BIT_MENU;
			break;
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_BUTTON_THUMBR:
			// Meta state ALT_ON turns BACK/THUMBR into the B button instead of BACK.
			if (meta != KeyEvent.META_ALT_ON) {
				// The test is plain equality, so ALT together with any other meta bit still counts
				// as BACK.
				key_type = KEY_BIT_BACK;
				
				// 押下後、updateInput が 3 回呼ばれると BACK ビットを自動で OFF にする
				if (action == KeyEvent.ACTION_DOWN) {
					// The counter is decremented only after updateInput computes the edges, so the
					// automatic release shows up in key_off_b on the fourth call after the press.
					// An UP sets it to 0, which leaves the release to the normal path.
					back_key_cnt = 3;
				} else if (action == KeyEvent.ACTION_UP) {
					back_key_cnt = 0;
				}

			} else { // メタ状態 0x02 の場合は B ボタン扱い
				key_type = KEY_BIT_BTN_B;
			}
			break;

		}

		debug[0] = keyCode;
		debug[1] = key_type;

		if (key_type != KEY_BIT_NONE) {

			if (action == KeyEvent.ACTION_DOWN) {
				// Auto-repeat DOWN events keep the bit set, so key_on_b fires only once per press;
				// other actions only log a warning but still return 1.
				key_now_b |= 1 << key_type;
			} else if (action == KeyEvent.ACTION_UP) {
				key_now_b &= ~(1 << key_type);
			} else {
				Log.w(TAG, SUBTAG + ": handleKey(): Invalid key action=" + action);
			}
			return 1;
		}
		return 0;
	}

	/**
	 * ptr is the pointer index carried in the action; any event whose index is 4 or more is
	 * ignored entirely. Every pointer in the event, not only the one that acted, is mapped to a
	 * slot by its id, and its coordinates are shifted by the stored offset.
	 */
	public synchronized void handleMotion(MotionEvent event) {

		int action = event.getAction();
		int action_multi = action & MotionEvent.ACTION_MASK;
		int ptr = action >> MotionEvent.ACTION_POINTER_ID_SHIFT;

		int pmax = event.getPointerCount();
		if (pmax > MAX_TOUCH_PTR)
			pmax = MAX_TOUCH_PTR;

		if (ptr < MAX_TOUCH_PTR) {
			for (int i = 0; i < pmax; i++) {

				int ptr_id = event.getPointerId(i);
				int tx = (int) event.getX(i);
				int ty = (int) event.getY(i);
				tx -= touch_offset_x;
				ty -= touch_offset_y;

				int p = 0;
				switch (action_multi) {
				case MotionEvent.ACTION_DOWN: // タッチされていない状態の 1 本目が押された
				case MotionEvent.ACTION_POINTER_DOWN:
					for (p = 0; p < MAX_TOUCH_PTR; p++) {
						if (ptr_id == touch_id[p]) { // 既に DOWN 状態のデータが残っている
							break;
						}
					}
					// A pointer that already owns a slot only updates its position; it is marked
					// as moving only if the position changed.
					if (p < MAX_TOUCH_PTR) {
						if ((touch_move_x[p] != tx) || (touch_move_y[p] != ty)) {
							touch_move_x[p] = tx;
							touch_move_y[p] = ty;
							touch_now_b |= (1 << p);
							touch_moving_b |= (1 << p);
						}
						break;
					}

					// If every slot is taken, the new pointer is not tracked.
					for (p = 0; p < MAX_TOUCH_PTR; p++) {
						if (touch_id[p] < 0) { // 空きを検索
							break;
						}
					}
					if (p < MAX_TOUCH_PTR) {
						touch_id[p] = ptr_id;
						touch_move_x[p] = tx;
						touch_move_y[p] = ty;
						touch_start_x[p] = tx;
						touch_start_y[p] = ty;
						touch_now_b |= (1 << p);
						touch_moving_b &= ~(1 << p);
					}

					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:

					// Only the pointer at the action index is released; the other pointers in the
					// same event keep their slots.
					if (i == ptr) {

						for (p = 0; p < MAX_TOUCH_PTR; p++) {
							if (ptr_id == touch_id[p]) { // 既に DOWN 状態のデータが残っている
								break;
							}
						}
						// The final position is stored and flagged as a move, so the frame that
						// sees the release also sees where the touch ended.
						if (p < MAX_TOUCH_PTR && (touch_now_b & (1 << p)) != 0) { // ON の場合のみ OFF にする
							touch_id[p] = -1;
							touch_now_b &= ~(1 << p);
							if ((touch_move_x[p] != tx) || (touch_move_y[p] != ty)) {
								touch_move_x[p] = tx;
								touch_move_y[p] = ty;
								touch_moving_b |= (1 << p);
							}
						}

					}

					// When the event holds one pointer, every on bit and every slot id is cleared,
					// stopping early once the mask reaches zero. This resets slots left behind by
					// releases that were never matched.
					if (pmax == 1) { /* 最後の指 */
						// 残っている ON ビットを強制的に OFF にする
						for (p = 0; p < 32; p++) {
							if (touch_now_b == 0)
								break;
							if ((touch_now_b & (1 << p)) != 0) {
								touch_now_b &= ~(1 << p);
							}
						}
						// さらに ID を以下で ALL off
						for (p = 0; p < MAX_TOUCH_PTR; p++)
							touch_id[p] = -1;
					}

					break;

				// A pointer first seen in a MOVE, for example one whose DOWN was ignored because
				// its index was 4 or more, claims a free slot here.
				case MotionEvent.ACTION_MOVE:
					for (p = 0; p < MAX_TOUCH_PTR; p++) {
						if (ptr_id == touch_id[p]) {
							break;
						}
					}
					if (p < MAX_TOUCH_PTR) {
						if ((touch_move_x[p] != tx) || (touch_move_y[p] != ty)) {
							touch_move_x[p] = tx;
							touch_move_y[p] = ty;
							touch_now_b |= (1 << p);
							touch_moving_b |= (1 << p);
						}
						break;
					}

					for (p = 0; p < MAX_TOUCH_PTR; p++) {
						if (touch_id[p] < 0) {
							break;
						}
					}
					if (p < MAX_TOUCH_PTR) {
						touch_id[p] = ptr_id;
						touch_move_x[p] = tx;
						touch_move_y[p] = ty;
						touch_start_x[p] = tx;
						touch_start_y[p] = ty;
						touch_now_b |= (1 << p);
						touch_moving_b &= ~(1 << p);
					}

					break;
				}
			}

		}

	}

	public synchronized void setMaxXY(int xx, int yy) {
		touch_max_x = xx;
		touch_max_y = yy;
	}

	/**
	 * The offset is subtracted from raw coordinates; with an offset of (100, 50), a raw touch at
	 * (300, 200) is stored as (200, 150).
	 */
	public synchronized void setPosXY(int xx, int yy) {
		touch_offset_x = xx;
		touch_offset_y = yy;
	}

	/**
	 * Edges come from now versus last; with last 0b01 and now 0b11, touch_on_b is 0b10 and
	 * touch_off_b is 0. touch_last_ptr becomes the lowest slot that was pressed, released or moved
	 * this frame, or -1 if none.
	 */
	public synchronized void updateInput() {

		int p;
		int last_ptr = -1;

		key_on_b = (key_now_b) & (~key_last_b);
		key_off_b = (~key_now_b) & (key_last_b);

		touch_on_b = (touch_now_b) & (~touch_last_b);
		touch_off_b = (~touch_now_b) & (touch_last_b);
		touch_move_b = touch_moving_b;

		touch_count = 0;
		for (p = 0; p < MAX_TOUCH_PTR; p++) {
			if ((touch_now_b & (1 << p)) != 0) {
				touch_count++;
			}
			if (last_ptr < 0) {
				if (((touch_on_b & (1 << p)) != 0)
						|| ((touch_off_b & (1 << p)) != 0)
						|| ((touch_moving_b & (1 << p)) != 0)) {
					last_ptr = p;
				}
			}
		}

		key_last_b = key_now_b;
		touch_ptr_max = MAX_TOUCH_PTR;
		touch_last_b = touch_now_b;
		// Cleared after it is copied to touch_move_b, so each frame reports only movement since
		// the previous call.
		touch_moving_b = 0;

		touch_last_ptr = last_ptr;

		/*
		 * カウントが 0 になったら BACK キーのビットを OFF にする
		 */
		if (back_key_cnt > 0) {
			back_key_cnt--;
			if (back_key_cnt == 0) {
				key_now_b &= ~(1 << KEY_BIT_BACK);
			}
		}
	}
}
