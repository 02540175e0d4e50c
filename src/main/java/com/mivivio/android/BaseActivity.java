/*
 * Base for the app's activities. It sets up the shared layout and toolbar, and on a fresh start it
 * adds the fragment from onCreatePane into fragment_content. Fragments call its helpers for the
 * page title, the help layout and a progress dialog tagged "progressDialog". A back-stack listener
 * keeps the stack size, which onBackPressed uses to pop fragments, and re-runs onResume on the
 * fragment left on top. A double tap on the bar opens the help slider with the layout the current
 * fragment registered.
 */
package com.mivivio.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.mivivio.R;
import com.mivivio.helpers.Utilities;

public abstract class BaseActivity extends AppCompatActivity {

	protected static final String HOME_ACTIVITY = "HomeActivity";

	private Toolbar toolbar;
	private HelpSlider helpSlider;
	protected int fragmentHelpResource = -1;
	private int lastBackStackCount;

	public BaseActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().addOnBackStackChangedListener(getStackListener());
		setContentView(R.layout.activity_main);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (null != toolbar) {
			toolbar.setNavigationIcon(R.drawable.ic_home);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Class<?> homeClass = getProjectClass(BaseActivity.this, HOME_ACTIVITY);
					// The home button does nothing when no home class is found or when this
					// activity is that class or a subclass of it; otherwise it clears the
					// activities above home and finishes this one.
					if (null != homeClass && !homeClass.isAssignableFrom(BaseActivity.this.getClass())) {
						Intent intent = new Intent(BaseActivity.this, homeClass);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				}
			});
		}

		// Only on a fresh start: after a restore the fragment manager brings back its own
		// fragment, and adding another would stack a second copy.
		if (null == savedInstanceState) {
			TaggedFragment fragment = onCreatePane();
			if (null != fragment) {
				fragment.setArguments(intentToFragmentArguments(getIntent()));
				// A fragment with a non-empty tag is added under that tag so it can be found by
				// it; otherwise it is added untagged.
				if (!Utilities.isNullOrEmpty(fragment.getFragmentTag())) {
					getFragmentManager().beginTransaction().add(R.id.fragment_content, fragment,
							fragment.getFragmentTag()).commit();
				} else {
					getFragmentManager().beginTransaction().add(R.id.fragment_content, fragment).commit();
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		helpSlider = new HelpSlider(this);
		LinearLayout ll_mivivioBar = (LinearLayout) findViewById(R.id.mivivio_bar);
		if (null != ll_mivivioBar) {
			// Instantiate the gesture detector with the activity.
			final GestureDetector gestureDetector = new GestureDetector(this,
					new GestureDetector.SimpleOnGestureListener() {
						@Override
						public boolean onDown(MotionEvent event) {
							/* Don't return false here or else none of the other gestures will work. */
							return true;
						}

						@Override
						public boolean onDoubleTap(final MotionEvent e) {
							// Uses whatever layout the visible fragment registered through
							// setFragmentHelpResource, or -1 if none has.
							helpSlider.createHelpSlider(fragmentHelpResource);
							helpSlider.show(true);
							return true;
						}
					});

			ll_mivivioBar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					gestureDetector.onTouchEvent(event);
					// Returning true makes the bar consume every touch, so the detector receives
					// the whole gesture.
					return true;
				}
			});
		}
	}

	protected abstract TaggedFragment onCreatePane();

	public void setPageTitle(int stringId) {
		String resourceString = getResources().getString(stringId);
		// An empty resource string leaves the current title unchanged.
		if (!TextUtils.isEmpty(resourceString)) {
			toolbar.setTitle(resourceString);
		}
	}

	public void setPageTitle(String title) {
		toolbar.setTitle(title);
	}

	public void setFragmentHelpResource(int resource) {
		fragmentHelpResource = resource;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open help slider, then pops a fragment while the last recorded
		// stack count is above zero, and only then uses the default behaviour.
		if (null != helpSlider && helpSlider.isShowing() == true) {
			helpSlider.hide();
		} else if (lastBackStackCount > 0) {
			getFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}

	public Toolbar getToolbar() {
		return toolbar;
	}
	
	protected HelpSlider getHelpSlider() {
		return helpSlider;
	}

	/**
	 * Convert the intent extras into a bundle so it can be passed on to a fragment
	 */
	public static Bundle intentToFragmentArguments(Intent intent) {
		Bundle arguments = new Bundle();
		if (intent == null) {
			return arguments;
		}

		final Uri data = intent.getData();
		if (data != null) {
			// The data URI is stored under "_uri" and the extras are copied after it, so an extra
			// with that key replaces it; a null intent yields an empty bundle.
			arguments.putParcelable("_uri", data);
		}

		final Bundle extras = intent.getExtras();
		if (extras != null) {
			arguments.putAll(intent.getExtras());
		}

		return arguments;
	}

	private FragmentManager.OnBackStackChangedListener getStackListener() {
		return new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				FragmentManager manager = getFragmentManager();
				if (null != manager) {
					int backStackCount = manager.getBackStackEntryCount();
					// When the stack shrinks, the fragment now in fragment_content has onResume
					// called directly, so it can reset its title and toolbar menu.
					if (backStackCount < lastBackStackCount) {
						Fragment fragment = manager.findFragmentById(R.id.fragment_content);
						if (null != fragment) {
							fragment.onResume();
						}
					}
					if (backStackCount == 0) {
						lastBackStackCount = 0;
					} else {
						lastBackStackCount = backStackCount;
					}
				}
			}
		};
	}

	@SuppressLint("Recycle")
	public void showProgressDialog() {

		Fragment prev = getFragmentManager().findFragmentByTag("progressDialog");
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (prev != null) {
			// Removed in a transaction of its own, which is committed, so only the new dialog stays.
			getFragmentManager().beginTransaction().remove(prev).commit();
		}
		ft.addToBackStack(null);
		DialogFragment newFragment = ProgressDialogFragment.newInstance();
		newFragment.setCancelable(true);
		newFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ProgressDialog);
		newFragment.show(getFragmentManager(), "progressDialog");
	}

	public void dismissProgressDialog() {
		Fragment prev = getFragmentManager().findFragmentByTag("progressDialog");
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (prev != null) {
			ft.remove(prev);
			ft.commit();
		}
	}
	
	/**
	 * Closes the progress dialog and shows a service's failure: the server's "errorMessage" when
	 * the message carries one, otherwise the fallback text.
	 */
	public void showServiceError(Message message, int titleId, int fallbackMessageId) {
		String errorMessage = message.getData().getString("errorMessage");
		if (Utilities.isNullOrEmpty(errorMessage)) {
			errorMessage = getString(fallbackMessageId);
		}

		dismissProgressDialog();
		new AlertDialog.Builder(this)
			.setTitle(titleId)
			.setMessage(errorMessage)
			.setPositiveButton(R.string.ok, null)
			.show();
	}
	
	/**
	 * Suffixes that getProjectClass strips from the package name before looking up a class.
	 */
	public static final String[] flavors = {"local", "dev", "demo", "integration", 
											"staging", "uat", "qa", "intg", "stage", "fr1"};
	
	public static Class<?> getProjectClass(Context context, String className) {
		String packageName = context.getPackageName();
		
		for (int i = 0, flavorsArrayLength = flavors.length; i < flavorsArrayLength; i++) {
			// Each suffix found is cut at its last occurrence together with the character before
			// it, so "com.mivivio.android.dev" becomes "com.mivivio.android".
			if (packageName.contains(flavors[i])) {
				packageName = packageName.substring(0, packageName.lastIndexOf(flavors[i]) - 1);
			}
		}
		
		// The stripped package and the class name are joined with the R.string.period resource
		// between them.
		String fullClassName = packageName + context.getString(R.string.period) + className;
		Class c = null;
		
		try {
			c = Class.forName(fullClassName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		return c;
	}
	
	public void goOnline() {
		
	}
	
	public void goOffline() {
		
	}
}
