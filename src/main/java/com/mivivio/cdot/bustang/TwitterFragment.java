/*
 * Fetches a fixed account's timeline with twitter4j on a background task and lists each tweet's
 * author name, creation time and text. onCreateView starts the fetch. The task's onPostExecute,
 * which runs on the main thread, builds the adapter from the fetched statuses. Any failure is
 * logged and leaves the list with no adapter. The fragment also replaces the options menu with its
 * own.
 */
package com.mivivio.cdot.bustang;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.android.BaseActivity;
import com.mivivio.android.TaggedFragment;
import com.mivivio.helpers.MyLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterFragment extends TaggedFragment {

    public static final String TAG = TwitterFragment.class.getSimpleName();
    private ListView lv_tweets;
    private TweetListArrayAdapter tweetListArrayAdapter;
    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

    public TwitterFragment() {
        // Required empty public constructor
    }

    public static TwitterFragment newInstance() {
        return new TwitterFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu below is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_twitter, container, false);
        ((BaseActivity)getActivity()).setFragmentHelpResource(R.layout.help_alerts);
        // The task starts before lv_tweets is assigned. onPostExecute runs on the main thread only
        // after this method returns, so lv_tweets is set by the time it is used.
        new ConnectToTwitter().execute();
        lv_tweets = (ListView) root.findViewById(R.id.twitterListView);
        return root;
    }


    /**
     * The statuses are kept in a field so onPostExecute can read what doInBackground fetched. The
     * string result is always "done" and says nothing about success.
     */
    private class ConnectToTwitter extends AsyncTask<String , String, String> {
        List<twitter4j.Status> tweets;
        @Override
        protected String doInBackground(String... params) {

            try{
                ConfigurationBuilder configBuild = new ConfigurationBuilder();
                // App-only auth: getOAuth2Token fetches a bearer token with the consumer key and
                // secret, and it must come before the timeline call.
                configBuild.setApplicationOnlyAuthEnabled(true);
                configBuild.setOAuthConsumerKey(CONSUMER_KEY);
                configBuild.setOAuthConsumerSecret(CONSUMER_SECRET);
                Twitter twitter = new TwitterFactory(configBuild.build()).getInstance();
                twitter.getOAuth2Token();
                // On any exception, tweets stays null, which onPostExecute treats as a failure.
                tweets=twitter.getUserTimeline("RideBustang");
            }
            catch(TwitterException te){
                te.printStackTrace();
                System.out.println("Failed to search tweets: " + te.getMessage());
            }catch (Exception e){
                MyLog.e("twitter", "Non twitter exception");
                e.printStackTrace();
            }
            return "done";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // If the fetch failed, no adapter is set and the list stays empty. Nothing is shown
            // once the fragment has left its activity.
            if(tweets != null && getActivity() != null){
                tweetListArrayAdapter = new TweetListArrayAdapter(getActivity(), R.layout.row_tweet , tweets);
                lv_tweets.setAdapter(tweetListArrayAdapter);
            }
        }
    }

    private class TweetListArrayAdapter extends ArrayAdapter<twitter4j.Status> {
        private final List<twitter4j.Status> tweets;
        private final int resource;
        public TweetListArrayAdapter(Context context, int resource, List<twitter4j.Status> tweets) {
            super(context, resource, tweets);

            this.tweets = tweets;
            this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                // Rows are inflated from the resource passed to the constructor, which is
                // R.layout.row_tweet here.
                convertView = LayoutInflater.from(getActivity()).inflate(resource,null);
            }

            TextView t_user, t_date, t_content;

            t_user = (TextView) convertView.findViewById(R.id.twitter_user);
            t_date = (TextView) convertView.findViewById(R.id.twitter_date);
            t_content = (TextView) convertView.findViewById(R.id.twitter_text);

            // Reads from the list passed at construction, the same list the ArrayAdapter holds.
            twitter4j.Status currentStatus = tweets.get(position);
            
            Date created = currentStatus.getCreatedAt();

            // Formats as month/day/year with a 24-hour clock in the device's default time zone, so
            // 2:05 in the afternoon shows as 14:05.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            String date = sdf.format(created);

            t_user.setText(currentStatus.getUser().getName());
            t_date.setText(date);
            t_content.setText(currentStatus.getText());

            return convertView;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops the activity's items, so only the Twitter menu remains.
        menu.clear();
        inflater.inflate(R.menu.twitter_icon, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

}
