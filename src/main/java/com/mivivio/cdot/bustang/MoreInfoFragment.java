/*
 * Shows a fixed information page, parsed from an inline HTML string into the text view, and lets
 * the user resize that text by touch. One listener receives every touch event on the text view.
 * When a second pointer can be read, it takes the pinch path: the text is scaled by the change in
 * finger spacing since the previous event, then clamped. When reading the second pointer throws,
 * it takes the tap path, where two quick, short single-finger presses put the size back to 14 sp.
 * Distances, tap counts and times are kept in fields, so each event builds on the ones before it.
 */
package com.mivivio.cdot.bustang;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivivio.android.TaggedFragment;

/**
 * All gesture progress lives in instance fields, so one fragment instance carries pinch and tap
 * state from one listener call to the next.
 */
public class MoreInfoFragment extends TaggedFragment {
	/**
	 * Resolves at class load to the simple class name, "MoreInfoFragment".
	 */
	public static final String TAG = MoreInfoFragment.class.getSimpleName();
    /**
     * Used in two checks: the longest gap between the starts of two presses for them to count
     * toward the same double tap, and the largest summed press time of those presses for the reset
     * to happen.
     */
    private static final int MAX_DURATION = 500; // milliseconds

	/**
	 * Set in onCreateView before the listener is attached; both the pinch scaling and the
	 * double-tap reset read and write its size.
	 */
	private TextView textView;
	/**
	 * Pixel distances between the first two pointers; a formerDistance of 0 means there is no
	 * earlier two-finger sample yet, so the first sample of a pinch only records the distance and
	 * does not resize anything.
	 */
	private float currentDistance = 0, formerDistance = 0;
    /**
     * Wall-clock time of the latest single-pointer ACTION_DOWN; because it starts at 0, the first
     * press ever is always far more than MAX_DURATION after it, so the counters are cleared on
     * that press.
     */
    private long startTime;
    /**
     * Sum of the press lengths of the taps currently counted in clickCount, in milliseconds.
     */
    private long duration;
    /**
     * Counts single-pointer ACTION_DOWN events; it goes back to 0 after an ACTION_UP once it has
     * reached 2, or when a press starts too long after the previous one.
     */
    private int clickCount = 0;
    /** Set once a second finger is down, so the press that ends is a pinch and not a tap. */
    private boolean pinched;

	/**
	 * Takes no arguments and sets no argument bundle.
	 */
	public static MoreInfoFragment newInstance() {
		return new MoreInfoFragment();
	}

	/**
	 * The one-argument Html.fromHtml(String) used below is a deprecated form on newer platforms;
	 * this annotation silences that warning.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View root = inflater.inflate(R.layout.fragment_more_info, container,
				false);
		// This must be assigned before the listener can fire, because the listener and the size
		// reset act on this field.
		textView = (TextView) root.findViewById(R.id.more_info_text);
		// Parsed once into styled text: strong, em and u become style spans and a becomes a URL
		// span, while the source newlines are treated as whitespace, so breaks come from the p
		// tags.
		textView.setText(Html.fromHtml(
				  "<p align=\"center\">\n" +
                        "    <strong>COLORADO DEPARTMENT OF TRANSPORTATION</strong>\n" +
                        "</p>\n" +
                        "<p align=\"center\">\n" +
                        "    <strong><u>Frequently Asked Questions</u></strong>\n" +
                        "</p>\n" +
                        "<p align=\"center\">\n" +
                        "    <strong><u> </u></strong>\n" +
                        "</p>\n" +
                        "\n" +
                        "<p>\n" +
                        "    INTERREGIONAL EXPRESS BUS SERVICE\n"+
                        "</p>"+
                        "<p>\n" +
                        "    The Colorado Department of Transportation is launching an Interregional Express (IX) bus service to connect commuters along the I-25 Front Range and I-70 Mountain Corridors. By linking major local transit systems together, the Bustang service responds to demand from the traveling public to have a reliable transit alternative along the highest traveled corridors in the state.\n" +
                        "</p>\n" +
                        "\n" +
                        "<p>\n" +
                        "    <strong>Who runs Bustang service? </strong>\n" +
                        "</p>\n" +
                        "\n" +
                        "<p>\n" +
                        "    Bustang is managed by the Colorado Department of Transportation, an agency of the State of Colorado. CDOT has contracted with Ace Express Coaches to operate bus service for all Bustang routes."+
                        "</p>" +
                        "<p>\n" +
                        "    <strong></strong>\n" +
                        "</p>"+
                        "<p>\n" +
                        "    <strong>Who should I contact if I want to be a Bustang Driver? </strong>\n" +
                        "</p>\n" +
                        "\n" +
                        "<p>\n" +
                        "    All driver hiring inquiries should be referred to <a href=\"mailto:driver.hiring@bus-operator.example\">driver.hiring@bus-operator.example</a> or (555)010-0100 ext. 100."+
                        "</p>" +
                        "<p>\n" +
                        "    <strong></strong>\n" +
                        "</p>"+



                        "<p>\n" +
                        "    <strong>How many buses will be in operation? </strong>\n" +
                        "</p>\n" +
                        "\n" +
                        "<p>\n" +
                        "    Bustang service will have 13 over-the-road coaches in rotation on each route. Each coach has a 50-passenger capacity, and will come equipped with restrooms, bike racks, free WiFi, 110v outlets, USB outlets, and are handicap accessible."+
                        "</p>" +




                        "<p>\n" +
                        "    <strong>Where can I buy tickets? </strong>\n" +
                        "</p>\n" +
                        "\n" +
                        "<p>\n" +
                        "    Single trip tickets will be sold on all buses from each park-and-ride. Passengers are able to pay their fare when boarding the bus using cash only. Passengers without exact change will be issued a fare credit to be used on Bustang fare only. No change will be dispensed for onboard fare purchases. Advance tickets and ticket packages can be purchased via the Bustang website and Bustang mobile app. Passengers who purchase a ticket online will receive an email receipt with a ticket barcode, which they should print and present when boarding the bus. Passengers purchasing through the Bustang mobile app will have a ticket barcode in the app. There will be no physical tickets issued."+
                        "</p>" +




                        "<p>\n" +
                        "    <strong></strong>\n" +
                        "</p>"+
                        "<p>\n" +
                        "    <strong>Can I cancel my trip after ticket purchase? </strong>\n" +
                        "</p>\n" +
                        "\n" +
                        "<p>\n" +
                        "    Cancellations for refund will not be accepted for Bustang service. Tickets will be valid for up to 1-year from purchase date and can be used on any Bustang trip of the same cost within that 1-year period."+
                        "</p>" +


                        "<p>\n" +
                        "    <strong></strong>\n" +
                        "</p>"+


                        "<p>\n" +
                        "    <strong>Can I transfer to Bustang service from my existing bus service provider? </strong>\n" +
                        "</p>\n" +
                        "\n" +
                        "<p>\n" +
                        "    There will be options to connect from select park-and-rides with the following transit partner agencies: Roaring Fork Transit Authority, Eagle County Transit, Vail Transportation, Summit Stage, Mountain Metro, TransFort, and RTD. Separate fare purchases must be made for local transit agencies and for Bustang service."+
                        "</p>" +


                        "<p>\n" +
                        "    <strong></strong>\n" +
                        "</p>"+

                        "<p>\n" +
                        "    <strong>What if I missed the bus or my connection after hours? Will there be a Guaranteed Ride home? </strong>\n" +
                        "</p>\n" +
                        "\n" +
                        "<p>\n" +
                        "    CDOT is teaming with the local transit partners who provide a Guaranteed Ride Home including travelers in northern Colorado and in the Denver metro area. Currently there is not a guaranteed ride home in the Pikes Peak region but discussions are in progress."+
                        "</p>" +


                        "<p>\n" +
                        "    <strong></strong>\n" +
                        "</p>"+

                        "<p>\n" +
                        "    <strong>There might be times that essential services travelers might need assistance going to hospitals in Denver. How will that work? </strong>\n" +
                        "</p>\n" +
                        "\n" +
                        "<p>\n" +
                        "    CDOT is working with the Denver Regional Mobility and Access Council (DRMAC) for guidance and assistance to enable passengers to get to their destination."+
                        "</p>" +

                        "<p>\n" +
                        "    <strong></strong>\n" +
                        "</p>"+

                        "<p>\n" +
                        "    <strong>Can I use Bustang service for travel within my Metro Area? </strong>\n" +
                        "</p>\n" +
                        "\n" +
                        "<p>\n" +
                        "    Passengers who are traveling within the Denver Metro Area, Colorado Springs Metro Area, or the Fort Collins Metro Area will not be accepted. Bustang service is intended for intercity travel between major regional centers. Please utilize your local transit provider for travel within your Metro Area."+
                        "</p>" +

                        "<p>\n" +
                        "    <strong>I will be traveling with infants/small children. Are the seats equipped to handle car seats? Is there storage available on the bus for strollers?</strong>\n" +
                        "</p>\n" +
                        "\n" +
                        "<p>\n" +
                        "    The seats will have seatbelts that allow for car seats to be strapped in. There are also storage bins on the outside of bus that provide room for strollers and other necessary equipment to be stored."+
                        "</p>" +




                        "<p>\n" +
                        "    <strong></strong>\n" +
                        "</p>"+



                        "<p>\n" +
                        "    <strong>How do I download the Bustang mobile app? What kind of services/information will it provide? </strong>\n" +
                        "</p>\n" +
                        "\n" +
                        "<p>\n" +
                        "    Once development is complete, the Bustang mobile app will be available for download in the Apple and Android stores. It will provide schedule and fare information, and allow for in-app ticket purchases."+
                        "</p>" +


                        "<p>\n" +
                        "    <strong></strong>\n" +
                        "</p>"+



                        "<p>\n" +
                        "    <strong>What amenities are provided on the Bustang buses? </strong>\n" +
                        "</p>\n" +
                        "\n" +
                        "<p>\n" +
                        "    Each Bustang coach is equipped with a restroom, bike racks, free Wi-Fi, power outlets and USB ports. There is also a wheelchair lift and two wheelchair tie-down areas on each coach. Please be advised that our WiFi system is dependent on local cellular signals. In areas with poor cellular service, WiFi may be intermittent or nonexistent.\n"+
                        "</p>"+

                        "<p>\n" +
                        "    <strong></strong>\n" +
                        "</p>"+

                        "<p>\n" +
                        "    <strong>Will the driver announce stops in advance, and will there be simultaneous visual signage/notification? </strong>\n" +
                        "</p>\n" +
                        "\n" +
                        "<p>\n" +
                        "    Each bus will eventually have automated stop notifications, which will include both audio announcements and an LED screen displaying the name of the next stop/station. Until that feature becomes available the Driver will announce all stops."+
                        "</p>" +


                        "<p>\n" +
                        "    <strong>Is medical equipment allowed on buses for individuals with disabilities?</strong>\n" +
                        "</p>\n" +
                        "\n" +
                        "<p>\n" +
                        "    Per Part 37.167 (h) of the US Code Title 49, respirators or portable oxygen equipment is permitted:\n"+
                        "</p>"+

                        "<p>\n" +
                        "    <em>\n" +
                        "        (h) The entity shall not prohibit an individual with a disability from traveling with a respirator or portable oxygen supply, consistent with applicable Department of Transportation rules on the transportation of hazardous materials\n" +
                        "    </em>\n" +
                        "    (49 CFR subtitle B, chapter 1, subchapter C).\n" +
                        "</p>"+

                        "<p>\n" +
                        "    <strong>" +
                        "Why does the Bustang service not provide a comparable complementary paratransit service?"+
                        "</strong>\n" +
                        "</p>\n" +
                        "\n" +
                        "<p>\n" +
                        "   Per Part 37.121 (c) of the US Code Title 49, requirements for complementary paratransit do not apply since the Bustang service is a commuter bus service."+
                        "</p>"+

                        "<p>\n" +
                        "    <strong></strong>\n" +
                        "</p>"+


                        "<p>\n" +
                        "    <strong>Are service/guide dogs allowed on Bustang buses? </strong>\n" +
                        "</p>\n" +
                        "\n" +
                        "<p>\n" +
                        "    Per Part 37.167 (d) of the US Code Title 49 Subpart G, public transit providers are required to allow service animals to accompany their handlers onto the transit vehicle, in this case the Bustang buses:\n"+
                        "</p>"+

                        "<p>\n" +
                        "    <em>(d) The entity shall permit service animals to accompany individuals with disabilities in vehicles and facilities.</em>\n" +
                        "</p>"+

                        "<p>" +
                        "    Part 37.3 defines a service animal as “"+
                        "    <em>"+
                        "        any guide dog, signal dog, or other animal individually trained to work or perform tasks for an individual with a disability, including, but not limited to, guiding individuals with impaired vision, alerting individuals with impaired hearing to intruders or sounds, providing minimal protection or rescue work, pulling a wheelchair, or fetching dropped items"+
                        "    </em>"+
                        ".”"+
                        "</p>"+



                        "<p>\n" +
                        "    <strong>Is there a fare charged for someone accompanying an individual with a disability?</strong>\n" +
                        "</p>\n" +
                        "\n" +
                    "<p>\n" +
                        "    Fare guidance for companions and personal care attendants is under the US Code Title 49 Subpart F paratransit section, Part 37.129, even though Bustang is not a paratransit service. Companions are charged the same fare as the passenger with a disability they are accompanying. Personal care attendants ride free. "+
                        "Please contact us regarding providing us with personal care attendant qualifying information."+
                        "</p>"+

                        "<p>\n" +
                        "    As per Part 37.123 of the US Code Title 49, to prevent potential abuse, the rule provides that a companion (e.g., friend or family member) does not count as a personal care attendant unless the eligible individual regularly makes use of a personal care attendant and the companion is actually acting in that capacity. As noted under §37.125, a provider may require that, as part of the initial eligibility certification process, an individual indicate whether he or she travels with a personal care attendant. If someone does not indicate the use of an attendant, then any individual accompanying him or her would be regarded simply as a companion."+
                        "</p>"+


                        "<p>\n" +
                        "    <strong>If the on-board restroom is not accessible for a passenger with a disability, can unscheduled rest stops be requested?</strong>\n" +
                        "    <strong></strong>\n" +
                        "</p>\n" +

                        "<p>\n" +
                        "    Per Part 37.3 of the US Code Title 49, a Bustang bus is defined as an Over-the-Road Bus (OTRB) because the passenger deck is located over a baggage compartment. So as per Part 37.201 (c) of the US Code Title 49, unscheduled rest stops are not required for express runs under three hours. For travel times exceeding 3 hours, an effort will be made to accommodate unscheduled rest stop requests for passengers with disabilities who are unable to use the restroom. However, the stop is not required."+
                        "</p>"+

                        "<p>\n" +
                        "    <em>\n" +
                        "        (c) If an OTRB equipped with an inaccessible restroom is making an express run of three hours or more without a rest stop, and a passenger with a disability who is unable to use the inaccessible restroom requests an unscheduled rest stop, the operator shall make a good faith effort to accommodate the request. The operator is not required to make the stop. However, if the operator does not make the stop, the operator shall explain to the passenger making the request the reason for its decision not to do so."+
                        "    </em>"+
                        "</p>"+


                        "<p>\n" +
                        "    Per Part 37.201 (a) of the US Code Title 49, if an intermediate or rest stop is made, a passenger with a disability, including an individual using a wheelchair, shall be permitted to leave and return to the bus on the same basis as other passengers."+
                        "</p>"));

			// Receives every event on the text view, both single- and multi-pointer, and sorts it
			// into the pinch path or the tap path through the try below.
			textView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
                    // MotionEvent.getX(1) throws IllegalArgumentException when only one pointer is
                    // down, so the exception is what sends single-finger events to the tap
                    // handling in the catch.
                    try {
                        // Both x readings must be above 0; with two pointers where either sits at
                        // x 0 or left of the view, neither path runs and the event is simply
                        // consumed.
                        if(event.getX(0) > 0 && event.getX(1) > 0) {
                            // Set on every two-finger event, so the later single-pointer ACTION_UP
                            // that ends this gesture is not counted as a tap.
                            pinched = true;
                            // Measured fresh on each event, whatever its action, including the
                            // pointer-up event of the second finger.
                            currentDistance = spacing(event);
                            // Skips the first two-finger sample after a reset, which would
                            // otherwise divide by zero.
                            if (formerDistance > 0) {
                                // getTextSize() is in pixels and setTextSize(float) takes scaled
                                // units, so the size is converted first. For example, at 320 dpi
                                // and font scale 1, 28 px becomes 14; moving the fingers from 200
                                // to 300 px apart gives a ratio of 1.5 and a new size of 21.
                                float size = pixelsToSp(textView.getTextSize());
                                // The ratio is taken against the previous event, not the gesture
                                // start, so steps multiply: spacings of 100, 120 and 150 px give
                                // 1.2 then 1.25, a total of 1.5.
                                float sizeMod = currentDistance/formerDistance;
                                // Clamping happens on every step, so a size pushed to 40 stays at
                                // 40 until the fingers move closer.
                                size = sizeCaps(size * sizeMod);
                                // The one-argument setTextSize takes sp, which is why the pixel
                                // size was converted before scaling.
                                textView.setTextSize(size);
                            }
                            // Becomes the base for the next event's ratio.
                            formerDistance = currentDistance;
                        }
                    }catch (IllegalArgumentException e){
                        // Only one pointer is down: reset the pinch state and handle it as a tap.
                        formerDistance = 0;
                        // Clearing both distances means the next pinch starts with a
                        // recording-only sample and does not jump from a stale spacing.
                        currentDistance = 0;
                        // Masking drops the pointer-index bits; only DOWN and UP change the
                        // counters, and every other action leaves them as they are.
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            // Every single-finger press starts here, including the first finger of
                            // what later becomes a pinch.
                            case MotionEvent.ACTION_DOWN:
                                // A press that starts more than MAX_DURATION after the previous
                                // one starts a new double tap.
                                if (System.currentTimeMillis() - startTime > MAX_DURATION) {
                                    // A slow second press begins a fresh count rather than pairing
                                    // with the old one.
                                    clickCount = 0;
                                    // Cleared together with the count, so time from abandoned taps
                                    // does not carry over.
                                    duration = 0;
                                }
                                // single touch down
                                startTime = System.currentTimeMillis();
                                // A pinch also starts with a single-pointer ACTION_DOWN; its
                                // ACTION_UP takes the count back and adds nothing to duration.
                                pinched = false;
                                // Counted before it is known whether the press is a tap or the
                                // start of a pinch; the pinch case undoes it at ACTION_UP.
                                clickCount
                                        += 1;
                                break;
                            // Reached only when the lifting finger was the last one down.
                            case MotionEvent.ACTION_UP:
                                // pinched is cleared only at the next ACTION_DOWN, so if it is
                                // still set, a second finger joined this press.
                                if (pinched) {
                                    // Removes the +1 made by this press's ACTION_DOWN, so a pinch
                                    // never counts toward a double tap.
                                    clickCount -= 1;
                                    break;
                                }
                                // Read once, at the moment the finger lifts.
                                long stopTime = System.currentTimeMillis();
                                // Measured from the latest ACTION_DOWN, so this is the length of
                                // this press alone.
                                long elapsedTime = stopTime - startTime;
                                // Press lengths are summed. For example, taps of 200 ms and 250 ms
                                // give 450 ms, which is within 500 and resets the size.
                                duration = duration + elapsedTime;

                                // Check for a double click
                                if (clickCount >= 2) {
                                    // Check the accumulated press time of the clicks
                                    if( duration <= MAX_DURATION ) {
                                        // Restores a fixed 14 sp whatever size earlier pinches
                                        // left.
                                        textView.setTextSize(14.0f);
                                    }

                                    // Reset clicks
                                    clickCount = 0;
                                    // Counting restarts after every second tap, even when the
                                    // reset did not happen. For example, a press from 0 to 300 ms
                                    // followed by one from 450 to 750 ms passes the gap check (450
                                    // ms), but the summed time is 600 ms, so the size stays the
                                    // same.
                                    duration = 0;
                                }
                                break;
                        }
                    }

					// Returning true consumes every event, so the text view's own onTouchEvent
					// never runs for touches on it.
					return true;
				}
			});
		// The root is returned unattached, since inflate was called with attachToRoot false.
		return root;
	}

	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {
		// Called only after getX(1) has already succeeded, so both pointer indices are valid here.
		float x = event.getX(0) - event.getX(1);
		// Coordinates are in the view's own pixel space, so the result is a pixel distance.
		float y = event.getY(0) - event.getY(1);
		// Euclidean distance: pointers at (0,0) and (300,400) give 500.
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Checks to see the font size is within range. */
	private float sizeCaps(float size) {
		// The allowed range is 10 to 40 sp, both ends inclusive.
		if (size > 40) {
			// For example, 14 scaled by 3 gives 42, which becomes 40.
			size = 40;
		} else if (size < 10) {
			// A ratio of 0, when the fingers meet, gives a size of 0, which becomes 10.
			size = 10;
		}
		// Values inside the range, such as 25, pass through unchanged.
		return size;
	}

	/** Convert Pixel to scaled units (sp) for font size calculations. */
	@SuppressWarnings("deprecation")
	private float pixelsToSp(float pixels) {
		// Requires the fragment to be attached, because the resources are reached through
		// getActivity().
		Resources r = getActivity().getResources();
		// These metrics carry both the screen density and the user's font scale, and both affect
		// the sp conversion.
		DisplayMetrics metrics = r.getDisplayMetrics();
		// From Android 14 on, large font scales turn sp into pixels non-linearly, and only the
		// platform converts back. Before, the scaled density is the density times the font
		// scale: at 480 dpi and font scale 1.3 it is 3.9, so 54.6 px gives 14.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			// deriveDimension is the inverse of the platform's sp-to-pixel conversion, so
			// converting and then calling setTextSize returns to the same pixel size.
			return TypedValue.deriveDimension(TypedValue.COMPLEX_UNIT_SP, pixels, metrics);
		}
		// scaledDensity is the deprecated field covered by the method's annotation; at 240 dpi and
		// font scale 1 it is 1.5, so 30 px gives 20.
		return pixels / metrics.scaledDensity;
	}
}
