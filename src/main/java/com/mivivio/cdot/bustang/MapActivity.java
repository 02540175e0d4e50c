/*
 * Shows a Google map with colored route lines, stop markers and live bus markers. onCreate builds
 * the toolbar, sets up the map and starts LoadResourcesTask, which parses the route directions and
 * the stops plist off the UI thread and then adds polylines and stop markers in onPostExecute. Bus
 * positions come from a chain of three services, each started by the previous step's listener:
 * authenticate, fetch devices, fetch device status, then redraw the bus markers. The three
 * ThreadHandlers follow the activity lifecycle, and the toolbar search item toggles a
 * StopsSearchFragment whose selection zooms to a stop marker.
 */
package com.mivivio.cdot.bustang;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.mivivio.android.BaseActivity;
import com.mivivio.android.TaggedFragment;
import com.mivivio.cdot.helpers.CDOTRuntimeData;
import com.mivivio.cdot.models.GeotabDevice;
import com.mivivio.cdot.services.AuthenticateGeotabService;
import com.mivivio.cdot.services.GetGeotabDevicesService;
import com.mivivio.cdot.services.GetGeotabDevicesStatusService;
import com.mivivio.cdot.xml.PlistParser;
import com.mivivio.services.ThreadHandler;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MapActivity extends BaseActivity implements StopsSearchFragment.OnStopSelectedListener {
	// Define map related variables
	private GoogleMap map;

	// The list lines (filter buttons) for the map
	protected List lines = new ArrayList();
	// The map of stops split up by line/filter button
	protected Map stopsForLine = new HashMap();
	// The list of map markers
	private List markers = new ArrayList();
	// The list of buses
	private List buses = new ArrayList();

    /**
     * Each service step reports to its own handler; the listeners assigned in onCreate decide
     * which step runs next.
     */
    private ThreadHandler authenticateGeotabHandler = new ThreadHandler();
    private ThreadHandler getGeotabDevicesHandler = new ThreadHandler();
    private ThreadHandler getGeotabDevicesStatusHandler = new ThreadHandler();
    /**
     * Tracks whether the toolbar added the search fragment, so the search item alternates between
     * opening and closing it.
     */
    public Boolean stopMenuIsOpen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		// Find the toolbar view inside the activity layout
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Make sure the toolbar exists in the activity and is not null
		if (toolbar != null) {
			toolbar.setNavigationIcon(R.drawable.ic_home);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Go back to the project's home activity unless this already is it
					Class homeActivityClass = BaseActivity.getProjectClass(MapActivity.this, HOME_ACTIVITY);
					if (homeActivityClass != null && !homeActivityClass.isAssignableFrom(MapActivity.this.getClass())) {
						Intent intent = new Intent(MapActivity.this, homeActivityClass);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				}
			});


			toolbar.inflateMenu(R.menu.menu_bus);
            toolbar.setTitle(getResources().getString(R.string.maps));
			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					boolean handled = true;
					switch (item.getItemId()) {
						case R.id.menu_search:
							// The first press adds the search fragment over fragment_content with
							// a back-stack entry; the next press pops that entry to close it.
							if (!stopMenuIsOpen) {
								FragmentTransaction ft = getFragmentManager().beginTransaction();
								ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
										R.anim.slide_in_left, R.anim.slide_out_right);
								ft.add(R.id.fragment_content, new StopsSearchFragment());
								ft.addToBackStack(null);
								ft.commit();
								stopMenuIsOpen = true;
							}
                            else {
							    getFragmentManager().popBackStack();
								stopMenuIsOpen = false;
                            }
							break;
                        case R.id.menu_refresh:
                            // Refreshes the buses by starting at the device-fetch step, skipping
                            // authentication.
                            getBusLocations();
                            break;
                        default:
							handled = false;
					}

					return handled;
				}
			});
		}

		setFragmentHelpResource(R.layout.help_maps);

		// Set up the map
		try {
            // A map setup failure is caught here so the rest of onCreate, including stop loading
            // and bus tracking, still runs.
            setUpMapIfNeeded();
        }catch (Exception e){

        }
		// Load the stops data from the stops.plist
        LoadResourcesTask lrt = new LoadResourcesTask();
        // The stops resource id reaches doInBackground as params[0].
        lrt.execute(R.xml.stops);

        // Live bus location setup
        authenticateGeotabHandler.listener = new AuthenticateGeotabListener();
        getGeotabDevicesHandler.listener = new GetGeotabDevicesListener();
        getGeotabDevicesStatusHandler.listener = new GetGeotabDevicesStatusListener();

        authenticateGeotab();
	}

    @Override
    public void onResume(){
        super.onResume();
        // Each handler is pointed at this activity and resumed, mirroring the pause calls in
        // onPause.
        authenticateGeotabHandler.setActivity(this);
        authenticateGeotabHandler.resume();
        getGeotabDevicesHandler.setActivity(this);
        getGeotabDevicesHandler.resume();
        getGeotabDevicesStatusHandler.setActivity(this);
        getGeotabDevicesStatusHandler.resume();
    }

    @Override
    public void onPause(){
        super.onPause();
        authenticateGeotabHandler.pause();
        getGeotabDevicesHandler.pause();
        getGeotabDevicesStatusHandler.pause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Drops each handler's reference to this activity once it is destroyed.
        authenticateGeotabHandler.setActivity(null);
        getGeotabDevicesHandler.setActivity(null);
        getGeotabDevicesStatusHandler.setActivity(null);
    }

	/**
	 * Sets up the map if it has not already been instantiated.
	 */
	public void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (this.map == null) {
			// Because of the null check, later calls leave the existing map and camera untouched;
			// the first call enables the my-location layer, installs the two-line info window
			// adapter and centers the camera at zoom 7.
			this.map = ((MapFragment)this.getFragmentManager()
					.findFragmentById(R.id.map_fragment)).getMap();
			this.map.setMyLocationEnabled(true);
			this.map.setInfoWindowAdapter(new SnippetExtender(this.getLayoutInflater()));
			this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.88, -106), 7));
		}
	}

    private void authenticateGeotab() {
        // Starts the chain; AuthenticateGeotabListener continues it with getBusLocations.
        AuthenticateGeotabService authenticateGeotabService = new AuthenticateGeotabService(this,
                authenticateGeotabHandler,
                CDOTRuntimeData.getInstance().getGeotabServer());
        authenticateGeotabService.execute();
    }

    private void getBusLocations() {
        GetGeotabDevicesService getGeotabDevicesService = new GetGeotabDevicesService(this,
                this.getGeotabDevicesHandler,
                CDOTRuntimeData.getInstance().getGeotabServer());
        getGeotabDevicesService.execute();
    }

	@Override
	public void onStopSelected(String stopName) {
		// Searches only stop markers, never bus markers, and stops at the first title equal to
		// stopName; if none matches, the camera stays put.
		for (Object markerObject : this.markers) {
			Marker marker = (Marker) markerObject;
			if (marker.getTitle().equals(stopName)) {
				this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 11));
				marker.showInfoWindow();
				break;
			}
		}

		// Pops every back-stack entry, closing the search fragment whether or not a stop marker
		// was found.
		this.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	protected TaggedFragment onCreatePane() {
		// No pane fragment: the content comes from activity_map, set directly in onCreate.
		return null;
	}

	/**
	 * An async task that loads the route directions and the stops, which are then added
	 * to the map.
	 */
	private class LoadResourcesTask extends AsyncTask<Integer, Void, Map> {
		@Override
		protected Map doInBackground(Integer... params) {
			// Returns a map with two keys read by onPostExecute: polylineOptions, a list that may
			// be empty, and stops, the parsed plist.
			Map resourceMap = new HashMap();

			// Load the directions in the background
			List polylineOptions = new ArrayList();
			JSONArray directionsArray = null;
			// The whole raw file is read into one string and parsed as a JSON array; any read or
			// parse failure leaves directionsArray null, so no lines are drawn.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
						getResources().openRawResource(R.raw.directions)))) {

				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}

				JSONTokener tokener = new JSONTokener(builder.toString());
				directionsArray = new JSONArray(tokener);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (directionsArray != null) {
				// Add the lines to the map
				int directionsCount = directionsArray.length();

				// Walks directions, routes, legs and steps; each step's encoded polyline is
				// decoded by PolyUtil into its own PolylineOptions, so a route becomes many short
				// lines sharing one color.
				for (int ii = 0; ii < directionsCount; ii++) {
					try {
						JSONArray routesArray = directionsArray.getJSONObject(ii).getJSONArray("routes");
						int routesCount = routesArray.length();
						for (int jj = 0; jj < routesCount; jj++) {
							JSONArray legsArray = routesArray.getJSONObject(jj).getJSONArray("legs");
							int legsCount = legsArray.length();
							for (int kk = 0; kk < legsCount; kk++) {
								JSONArray stepsArray = legsArray.getJSONObject(kk).getJSONArray("steps");
								int stepsCount = stepsArray.length();
								for (int ll = 0; ll < stepsCount; ll++) {
									JSONObject mapObject = stepsArray.getJSONObject(ll);

									JSONObject polyline = mapObject.getJSONObject("polyline");
									String path = polyline.getString("points");

									List<LatLng> list = PolyUtil.decode(path);
									int color;
									// Color follows the direction index in pairs: 0 and 1 use
									// west_line, 2 and 3 north_line, 4 and 5 south_line, and any
									// later index falls back to primary.
									switch (ii) {
										case 0:
										case 1:
											color = getResources().getColor(R.color.west_line);
											break;
										case 2:
										case 3:
											color = getResources().getColor(R.color.north_line);
											break;
										case 4:
										case 5:
											color = getResources().getColor(R.color.south_line);
											break;
										default:
											color = getResources().getColor(R.color.primary);
									}

									PolylineOptions polylineOption = new PolylineOptions()
											.addAll(list)
											.color(color);
									polylineOptions.add(polylineOption);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed entry ends the outer loop, so later directions are skipped
						// while lines already collected are kept.
						break;
					}
				}
			}

			// Load the stops in the background
			Map stopsMap = PlistParser.getPlist(MapActivity.this, params[0]);

			resourceMap.put("polylineOptions", polylineOptions);
			resourceMap.put("stops", stopsMap);

			return resourceMap;
		}

		@Override
		protected void onPostExecute(Map resourceMap) {
			List<PolylineOptions> polylineOptionsList = (List<PolylineOptions>) resourceMap.get("polylineOptions");
			for (PolylineOptions polylineOptions : polylineOptionsList){
				map.addPolyline(polylineOptions);
			}

			// We want the first and only array in the array of stops
			List stopsArray = (List)((List)((Map)resourceMap.get("stops")).get("array")).get(0);

			// Populate the map and the stops for lines
			int arraySize = stopsArray.size();
			// The plist root dictionary's array key holds a list whose first element is one list
			// of stop dictionaries per line; onPostExecute runs on the UI thread, so the map can
			// be changed here.
			for (int lineIndex = 0; lineIndex < arraySize; lineIndex++) {
				// Get the stops for the line
				List lineStops = (List) stopsArray.get(lineIndex);
				String line = "";
				int color = 0;
				// Stop index order differs from the directions order: 0 is the downtown_denver
				// label in primary, 1 north, 2 west, 3 south; any further index keeps an empty
				// label and color 0, which getHue turns into hue 0.
				switch (lineIndex) {
					case 0:
						line = getString(R.string.downtown_denver);
						color = getResources().getColor(R.color.primary);
						break;
					case 1:
						line = getString(R.string.north_line); // North
						color = getResources().getColor(R.color.north_line);
						break;
					case 2:
						line = getString(R.string.west_line); // West
						color = getResources().getColor(R.color.west_line);
						break;
					case 3:
						line = getString(R.string.south_line); // South
						color = getResources().getColor(R.color.south_line);
						break;
					default:
						break;
				}

				// Populate the map with the stops
				for (Object value : lineStops) {
					// Each stop dictionary must supply name, address, city and Double latitude and
					// longitude; the snippet puts city on a second line, which SnippetExtender can
					// show.
					Map geofence = (Map) value;
					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.title((String) geofence.get("name"));
					markerOptions.snippet(geofence.get("address") + "\n" + geofence.get("city"));
					markerOptions.position(new LatLng((Double) geofence.get("latitude"), (Double) geofence.get("longitude")));
					markerOptions.icon(BitmapDescriptorFactory
							.defaultMarker(getHue(color)));
					markers.add(map.addMarker(markerOptions));
				}
				// Lines past index 3 all share the empty label, so a later one replaces an earlier
				// one in stopsForLine while lines keeps every entry.
				lines.add(line);
				stopsForLine.put(line, lineStops);
			}
		}
	}

	/**
	 * Derives the marker hue from a color.
	 *
	 * @param color A color to determine the best derivative hue.
	 * @return the hue for the color
	 */
	private int getHue(int color) {
		// Only the hue is kept: rgbToHsl returns h from 0 up to 1, and it is scaled to the 0 to
		// 360 degrees that defaultMarker takes. Pure blue (0, 0, 255) gives h = 4/6, so 240.
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		Hsl hsl = rgbToHsl(red, green, blue);
		return (int) (hsl.h * 360);
	}

	private static Hsl rgbToHsl (double r, double g, double b) {
		// Channels are scaled to 0..1 first. With (255, 0, 128): max = r = 1, min = 0, d = 1, l =
		// 0.5, so s = d / (max + min) = 1; h = (0 - 0.502) / 1 + 6 = 5.498, and / 6 gives about
		// 0.916.
		r /= 255; g /= 255; b /= 255;
		double max = Math.max(Math.max(r, g), b);
		double min = Math.min(Math.min(r, g), b);
		double h, s, l = (max + min) / 2;

		// Equal channels mean a gray: hue and saturation are 0, so black, white and every gray get
		// hue 0.
		if(max == min){
			h = s = 0; // achromatic
		}else{
			double d = max - min;
			s = l > 0.5 ? d / (2 - max - min) : d / (max + min);
			if (max == r) {
				// Adding 6 when g < b keeps the red-sector hue non-negative before the division by
				// 6.
				h = (g - b) / d + (g < b ? 6 : 0);
			}else if (max == g) {
				h = (b - r) / d + 2;
			}else {
				h = (r - g) / d + 4;
			}
			h /= 6;
		}
		return new Hsl(h, s, l);
	}

	/**
	 * Holds hue, saturation and lightness, each in 0..1.
	 */
	private static class Hsl{
		public double h;
		public double s;
		public double l;
		public Hsl(double h, double s, double l) {
			this.h = h;
			this.s = s;
			this.l = l;
		}
	}

	/**
	 * Keeps the map's default window frame but fills it with separate title and snippet views, so
	 * multi-line snippets such as address and city show in full.
	 */
	private class SnippetExtender implements GoogleMap.InfoWindowAdapter {
		private View snippet = null;
		private LayoutInflater inflater = null;

		SnippetExtender(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null makes the map draw its default frame and then ask getInfoContents for
			// the inside.
			return (null);
		}

		@Override
		public View getInfoContents(Marker marker) {
			// One inflated view is reused for every marker; its texts are overwritten on each
			// call.
			if (this.snippet == null) {
				this.snippet = inflater.inflate(R.layout.snippet_extender, null);
			}

			TextView snippetTitle = (TextView) this.snippet.findViewById(R.id.title);
			snippetTitle.setText(marker.getTitle());
			TextView snippetText = (TextView) this.snippet.findViewById(R.id.snippet);
			snippetText.setText(marker.getSnippet());

			return (this.snippet);
		}
	}

    private class AuthenticateGeotabListener implements ThreadHandler.ThreadListener {
        @Override
        public void threadSuccess() {
            getBusLocations();
        }

        @Override
        public void threadError(Message msg) {
            // Errors take the same path as success, so the device fetch runs even when
            // authentication reports an error.
            threadSuccess();
        }
    }

    private class GetGeotabDevicesListener implements ThreadHandler.ThreadListener {
        @Override
        public void threadSuccess() {
            // Device status is fetched only after the device-list step finishes.
            GetGeotabDevicesStatusService getGeotabDevicesStatusService = new GetGeotabDevicesStatusService(MapActivity.this,
                    getGeotabDevicesStatusHandler,
                    CDOTRuntimeData.getInstance().getGeotabServer());
            getGeotabDevicesStatusService.execute();
        }

        @Override
        public void threadError(Message msg) {
            // As with authentication, an error still moves on to the status fetch.
            threadSuccess();
        }
    }

    private class GetGeotabDevicesStatusListener implements ThreadHandler.ThreadListener {
        @Override
        public void threadSuccess() {
            // Old bus markers are removed before redrawing, so each refresh replaces the buses
            // instead of stacking duplicates.
            for (Object markerObject : buses) {
                Marker marker = (Marker) markerObject;
                marker.remove();
            }
            buses.clear();

            // Reads the device list held by the CDOTRuntimeData singleton rather than anything
            // passed in through the handler.
            List<GeotabDevice> geotabDevices = CDOTRuntimeData.getInstance().getGeotabDevices();
            for (GeotabDevice geotabDevice : geotabDevices) {
                String snippet;
                if (geotabDevice.isDriving()) {
                    snippet = getString(R.string.driving);
                } else {
                    snippet = getString(R.string.stopped);
                }

                int bearing = geotabDevice.getBearing();
                Bitmap bitmap;
                Matrix matrix = new Matrix();
                // Bearings over 180 use the downward icon rotated by bearing - 180, others the
                // upward icon rotated by bearing; for example, 270 gives the down icon turned 90
                // degrees, and 90 gives the up icon turned 90 degrees.
                if (bearing > 180) {
                    bitmap = BitmapFactory.decodeResource(MapActivity.this.getResources(), R.drawable.ic_bus_down);
                    matrix.postRotate(bearing - 180);
                } else {
                    bitmap = BitmapFactory.decodeResource(MapActivity.this.getResources(), R.drawable.ic_bus_up);
                    matrix.postRotate(bearing);
                }

                // Makes a rotated, filtered copy of the icon from the matrix; the marker uses that
                // copy.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                buses.add(map.addMarker(new MarkerOptions()
                        .position(new LatLng(geotabDevice.getLatitude(), geotabDevice.getLongitude()))
                        .title(geotabDevice.getName())
                        .snippet(snippet)
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                ));
            }
        }

        @Override
        public void threadError(Message msg) {
            // An error still redraws from whatever devices CDOTRuntimeData holds.
            threadSuccess();
        }
    }
}
