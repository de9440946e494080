/*
 * Shows a list of Wi-Fi packages fetched as JSON and lets the user buy one by placing a phone call
 * to its USSD keyword. loadPackages restarts loader 0. onCreateLoader shows the spinner, and
 * onLoadFinished parses the header and package list into PackageAdapter. Each row's buy button
 * opens a confirmation dialog, then either calls directly or stores the call in pendingCallIntent
 * and asks for CALL_PHONE, and onRequestPermissionsResult replays it. The header and list items
 * are saved in and restored from the instance state bundle, so a recreated screen does not fetch
 * again.
 */
package com.daltavio.flashzone.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.daltavio.flashzone.R;
import com.daltavio.flashzone.config.ApiConfig;
import com.daltavio.flashzone.model.PackageModel;
import com.daltavio.flashzone.net.RestClient;
import com.daltavio.flashzone.service.TrackerService;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiPackageActivity extends BaseActivity
    implements LoaderManager.LoaderCallbacks<RestClient.Response>, SwipeRefreshLayout.OnRefreshListener {
  @Bind(R.id.buy_package_list)
  protected ListView listView;

  @Bind(R.id.wifi_package_header)
  protected TextView headerTextView;

  @Bind(R.id.ptr_layout)
  protected SwipeRefreshLayout mPullToRefreshLayout;

  private PackageAdapter adapter;
  /**
   * Holds the call waiting for the CALL_PHONE grant. It is set in the dialog's Yes handler and
   * read in onRequestPermissionsResult.
   */
  private Intent pendingCallIntent;

  /**
   * Adds "tel:" unless already present and percent-encodes every '#'. For example, "*123#" becomes
   * "tel:*123%23", so the '#' is not parsed as a URI fragment.
   */
  private Uri buildTelUri(String ussdCode) {
    String uri = "";

    if (!ussdCode.startsWith("tel:")) {
      uri += "tel:";
    }

    for (char c : ussdCode.toCharArray()) {
      if (c == '#') {
        uri += Uri.encode("#");
      } else {
        uri += c;
      }
    }

    return Uri.parse(uri);
  }

  private void loadPackages() {
    Bundle loaderArguments = new Bundle();
    loaderArguments.putParcelable("uri", Uri.parse(ApiConfig.wifiPackagesUrl));
    // restartLoader discards any running or finished loader with ID 0, so every call, including a
    // pull-to-refresh, starts a fresh GET.
    getSupportLoaderManager().restartLoader(0, loaderArguments, this);
  }

  @Override
  public Loader<RestClient.Response> onCreateLoader(int id, final Bundle args) {
    // The spinner is turned on through post, so it runs on the view's queue after the current pass
    // rather than while onCreate may still be running.
    mPullToRefreshLayout.post(
        new Runnable() {
          @Override
          public void run() {
            mPullToRefreshLayout.setRefreshing(true);
          }
        });

    RestClient loader = null;
    // Returns no loader when the "uri" argument is missing. loadPackages always supplies it, and
    // "params" may be absent, in which case null is passed.
    if (args != null && args.containsKey("uri")) {
      Uri uri = args.getParcelable("uri");
      Bundle params = args.getParcelable("params");
      loader = new RestClient(this, RestClient.HttpMethod.GET, uri, params);
    }

    return loader;
  }

  @Override
  public void onLoaderReset(Loader<RestClient.Response> loader) {}

  @Override
  public void onLoadFinished(Loader<RestClient.Response> loader, RestClient.Response data) {
    mPullToRefreshLayout.setRefreshing(false);

    // Only a 200 response with a non-empty body is parsed. Any other response just stops the
    // spinner and leaves the list unchanged.
    if (data.getStatusCode() == HttpURLConnection.HTTP_OK && !data.getBody().isEmpty()) {
      try {
        Log.d("WIFIPACKAGE", "JSON Data: " + data.getBody());

        JSONObject jsonObject = new JSONObject(data.getBody());
        // getString throws when "header" is missing, which skips the whole update through the
        // catch below.
        String header = jsonObject.getString("header");
        if (header != null) {
          headerTextView.setText(header);
        }

        JSONArray packages = jsonObject.getJSONArray("packages");
        Log.d("WIFIPACKAGE", "WIFI Packages got " + packages.length());

        // The list is cleared before the rows are added. If a later package lacks title, desc,
        // period_s, quota_s or price_s, the JSONException leaves only the rows added up to that
        // point.
        adapter.clear();

        if (packages.length() > 0) {
          for (int i = 0; i < packages.length(); i++) {
            JSONObject packageJSON = packages.getJSONObject(i);

            PackageModel packageModel = new PackageModel();
            packageModel.setTitle(packageJSON.getString("title"));
            packageModel.setDescription(packageJSON.getString("desc"));
            packageModel.setPeriod(packageJSON.getString("period_s"));
            packageModel.setQuota(packageJSON.getString("quota_s"));
            packageModel.setPrice(packageJSON.getString("price_s"));
            // ussd_keyword and confirmation are optional. optString yields an empty string when
            // either key is missing.
            packageModel.setUssdKeyword(packageJSON.optString("ussd_keyword"));
            packageModel.setConfirmation(packageJSON.optString("confirmation"));

            adapter.add(packageModel);
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onRefresh() {
    loadPackages();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TrackerService.trackScreen("WifiPackage");

    setContentView(R.layout.activity_wifi_package);

    // Binding must come after setContentView, so that the listView, headerTextView and
    // mPullToRefreshLayout IDs exist.
    ButterKnife.bind(this);

    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setIcon(R.drawable.icon_home);

    adapter = new PackageAdapter(this);
    listView.setAdapter(adapter);

    mPullToRefreshLayout.setOnRefreshListener(this);
    // The spinner appears between 0 and 100 pixels from the top of the layout.
    mPullToRefreshLayout.setProgressViewOffset(false, 0, 100);
    mPullToRefreshLayout.setEnabled(true);

    // Swipe-to-refresh is enabled only while the list is scrolled fully to the top, so pulling
    // down in the middle of the list scrolls instead of refreshing. For example, if item 0 is
    // visible but its top is at -20, refresh stays disabled.
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView absListView, int scrollState) {
      }

      @Override
      public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // without children only the scroll position decides
        boolean enable = (firstVisibleItem == 0);

        if (listView != null && listView.getChildCount() != 0) {
          // check if the first item of the list is visible
          boolean firstItemVisible = (firstVisibleItem == 0);

          // check if the top of the first item is visible
          boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() >= 0;

          // enabling or disabling the refresh layout
          enable = firstItemVisible && topOfFirstItemVisible;
        }

        mPullToRefreshLayout.setEnabled(enable);
      }
    });

    // On recreation, the header and items saved by onSaveInstanceState are restored instead of
    // loading again.
    if (savedInstanceState != null) {
      headerTextView.setText(savedInstanceState.getString("header"));

      ArrayList<PackageModel> packages = savedInstanceState.getParcelableArrayList("packages");

      for (PackageModel p : packages) {
        adapter.add(p);
      }

      adapter.notifyDataSetChanged();
    } else {
      loadPackages();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      // 121 matches the request code used in the buy dialog. On a grant, the stored call is
      // started. On a denial or an empty result, a toast is shown instead.
      case 121:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          if (pendingCallIntent != null) {
            startActivity(pendingCallIntent);
          }
        } else {
          Toast.makeText(this, R.string.err_permission_denied, Toast.LENGTH_SHORT).show();
        }
        break;

      default:
        break;
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Saves the header text and a copy of the adapter's items. PackageModel is stored as a
    // Parcelable list under "packages", which onCreate reads back.
    outState.putString("header", headerTextView.getText().toString());

    ArrayList<PackageModel> packages = adapter.getPackages();

    outState.putParcelableArrayList("packages", packages);

    super.onSaveInstanceState(outState);
  }

  /**
   * This is an inner, non-static class, so its click handlers can use the activity's buildTelUri,
   * pendingCallIntent, getResources and startActivity.
   */
  public class PackageAdapter extends ArrayAdapter<PackageModel> {
    private final Context context;

    @Bind(R.id.row_package_title)
    protected TextView title;

    @Bind(R.id.row_package_description)
    protected TextView description;

    @Bind(R.id.row_package_buy)
    protected Button buyButton;

    PackageAdapter(Context context) {
      super(context, R.layout.row_package);
      this.context = context;
    }

    /**
     * Copies the adapter's items in display order into a new list, for saving in the bundle.
     */
    public ArrayList<PackageModel> getPackages() {
      ArrayList<PackageModel> packages = new ArrayList<>();

      for (int i = 0; i < getCount(); i++) {
        packages.add(getItem(i));
      }

      return packages;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final PackageModel model = getItem(position);

      LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);

      // A recycled row view is reused when one is supplied. Otherwise row_package is inflated
      // without attaching it to the parent.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.row_package, parent, false);
      }

      // This rebinds title, description and buyButton to the current row. The fields are shared by
      // every row and are valid only until the next getView call.
      ButterKnife.bind(this, convertView);

      title.setText(model.getTitle());
      description.setText(model.getDescription());

      buyButton.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The default message fills the format with title, price, quota and period, in that
              // order. A non-empty server-provided confirmation replaces it.
              String message =
                  String.format(
                      getResources().getString(R.string.confirm_buy_wifi_package),
                      model.getTitle(),
                      model.getPrice(),
                      model.getQuota(),
                      model.getPeriod());

              if (model.getConfirmation() != null && !model.getConfirmation().isEmpty()) {
                message = model.getConfirmation();
              }

              new AlertDialog.Builder(WifiPackageActivity.this)
                  .setTitle(R.string.confirmation)
                  .setMessage(message)
                  .setPositiveButton(
                      android.R.string.yes,
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          // The call targets the package's USSD keyword. Without CALL_PHONE, the
                          // intent is kept in pendingCallIntent and request 121 is made, and the
                          // call itself then happens in onRequestPermissionsResult.
                          Intent callIntent =
                              new Intent(Intent.ACTION_CALL, buildTelUri(model.getUssdKeyword()));
                          if (ActivityCompat.checkSelfPermission(WifiPackageActivity.this, Manifest.permission.CALL_PHONE)
                              != PackageManager.PERMISSION_GRANTED) {
                            pendingCallIntent = callIntent;
                            ActivityCompat.requestPermissions(
                                WifiPackageActivity.this,
                                new String[] {Manifest.permission.CALL_PHONE},
                                121);
                          } else {
                            startActivity(callIntent);
                          }
                        }
                      })
                  .setNegativeButton(android.R.string.no, null)
                  .show();
            }
          });

      return convertView;
    }
  }
}
