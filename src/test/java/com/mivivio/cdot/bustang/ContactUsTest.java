package com.mivivio.cdot.bustang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMotionEvent;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ContactUsTest.PlatformMotionEvent.class)
public class ContactUsTest {

	/** Robolectric throws IllegalStateException for a pointer index out of range; Android throws IllegalArgumentException. */
	@Implements(MotionEvent.class)
	public static class PlatformMotionEvent extends ShadowMotionEvent {
		@Implementation
		protected static float nativeGetAxisValue(long nativePtr, int axis, int pointerIndex, int historyPos) {
			try {
				return ShadowMotionEvent.nativeGetAxisValue(nativePtr, axis, pointerIndex, historyPos);
			} catch (IllegalStateException e) {
				throw new IllegalArgumentException(e.getMessage());
			}
		}
	}

	@Test
	public void phoneDialsAndMoreInfoOpensTheFaq() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf((ListView) home.findViewById(R.id.button_list_view)).performItemClick(5);
		ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		contact.findViewById(R.id.contact_phone).performClick();
		Intent dial = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:(555)010-0100", dial.getDataString());

		contact.findViewById(R.id.contact_more_info).performClick();
		Intent moreInfo = shadowOf(contact).getNextStartedActivity();
		assertEquals(MoreInfoActivity.class.getName(), moreInfo.getComponent().getClassName());
		TextView text = faq(moreInfo);
		assertTrue(text.getText().toString().contains("Frequently Asked Questions"));
	}

	@Test
	public void pinchScalesWithinTenToFortyFromEachSample() {
		// Sizes are in scaled units, so a larger font scale changes nothing. The layout's size is
		// rounded to whole pixels; this one is not.
		RuntimeEnvironment.setFontScale(1.3f);
		TextView text = faq(null);
		text.setTextSize(14f);
		// The first two-finger sample is only a baseline; each later one scales by its ratio.
		pinch(text, 100);
		assertEquals(14f, size(text), 0.01f);
		pinch(text, 150);
		assertEquals(21f, size(text), 0.01f);
		pinch(text, 300);
		assertEquals(40f, size(text), 0.01f);
		pinch(text, 30);
		assertEquals(10f, size(text), 0.01f);
		// Lifting the fingers drops the baseline, so a new pinch does not jump.
		tap(text, 0);
		pinch(text, 500);
		assertEquals(10f, size(text), 0.01f);
	}

	@Test
	public void doubleTapResetsToFourteenOnlyWhenThePressesAreShort() {
		TextView text = faq(null);
		text.setTextSize(30f);
		tap(text, 300);
		tap(text, 300);
		assertEquals(30f, size(text), 0.01f);
		// The slow pair cleared the count and the time, so the next quick pair counts alone.
		tap(text, 0);
		tap(text, 0);
		assertEquals(14f, size(text), 0.01f);

		// A pinch is no tap, so one tap after it keeps the pinched size.
		text.setTextSize(30f);
		touch(text, MotionEvent.ACTION_DOWN);
		pinch(text, 100);
		pinch(text, 50);
		touch(text, MotionEvent.ACTION_UP);
		tap(text, 0);
		assertEquals(15f, size(text), 0.01f);
	}

	private static TextView faq(Intent intent) {
		MoreInfoActivity activity = Robolectric.buildActivity(MoreInfoActivity.class, intent).setup().get();
		return (TextView) activity.findViewById(R.id.more_info_text);
	}

	/** A two-finger move with the fingers the given pixels apart. */
	private static void pinch(TextView text, float apart) {
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		properties[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = 10;
		coords[1].x = 10 + apart;
		text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** One finger down, held for the given milliseconds of the wall clock the fragment reads, and up. */
	private static void tap(TextView text, long heldMillis) {
		touch(text, MotionEvent.ACTION_DOWN);
		long up = System.currentTimeMillis() + heldMillis;
		TestSupport.waitFor(() -> System.currentTimeMillis() >= up);
		touch(text, MotionEvent.ACTION_UP);
	}

	/** One finger's event. */
	private static void touch(TextView text, int action) {
		text.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	/** The text size in the units setTextSize takes. */
	private static float size(TextView text) {
		return TypedValue.deriveDimension(TypedValue.COMPLEX_UNIT_SP, text.getTextSize(), text.getResources().getDisplayMetrics());
	}
}
