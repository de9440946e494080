/*
 * Shows a progress dialog, loads the current user's packages with a GET, and then either purchases
 * the only package directly or lets the user pick one from a list. Both requests use the
 * user-packages URL with ":id" replaced by the AppSettings uid, and both append ":" plus that uid
 * to the joined header values. A purchase POSTs "package_id", then dismisses this fragment and the
 * progress dialog, passes the response to the listener and tries to dial a short code from it.
 * progressDialog is shared: it is created and shown in onCreateDialog, shown again for the
 * purchase and dismissed when the purchase response arrives.
 */
package com.daltavio.flashzone.ui.locations;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.daltavio.flashzone.R;
import com.daltavio.flashzone.config.ApiConfig;
import com.daltavio.flashzone.model.AppSettings;
import com.daltavio.flashzone.net.RestClient;

public class PackageDialogFragment extends DialogFragment {
    /**
     * Also this fragment's own dialog, since onCreateDialog returns it.
     */
    private ProgressDialog progressDialog;
    
    private void loadPackages(){
        Bundle bundle = new Bundle();
        // Sends an empty params bundle; the response is handled in the overridden
        // setCachedResponse after the superclass call.
        RestClient restClient = new  RestClient(getActivity(), RestClient.HttpMethod.GET, Uri.parse(ApiConfig.userPackagesUrl.replace(":id", AppSettings.getInstance().uid)), bundle){
            @Override
            public void setCachedResponse(RestClient.Response response) {
                super.setCachedResponse(response);
                // A non-200 status, or a body without "packages", leaves the progress dialog
                // showing.
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject result = new JSONObject(response.getBody());
                        Log.d(PackageDialogFragment.this.getTag(), "Result json " + result.toString());
                        if (result.has("packages")) {
                            final JSONArray packages = result.getJSONArray("packages");
                            
                            // Same order as packages, so a list position picks the package at the
                            // same index.
                            final CharSequence[] names = new CharSequence[packages.length()];
                            
                            // start parsing data
                            for (int i = 0; i < packages.length(); i++) {
                                names[i] = packages.getJSONObject(i).getString("name");
                            }
                            // Example: one package is purchased with no prompt, three packages
                            // give a three-name list, and zero packages give an empty list.
                            if (names.length == 1) {
                                // auto purchase
                                purchasePackage(packages.getJSONObject(0));
                            } else {
                                // let the user pick a package
                                AlertDialog.Builder builder = new AlertDialog.Builder(PackageDialogFragment.this.getActivity())
                                .setTitle(R.string.activation)
                                .setItems(names, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            purchasePackage(packages.getJSONObject(which));
                                        } catch (JSONException ex) {
                                            Logger.getLogger(PackageDialogFragment.class.getName()).log(Level.SEVERE, null, ex);
                                        }
                                    }


                                });
                                // Cancelling the list closes the progress dialog, and with it this
                                // fragment; picking a package keeps both until the purchase answers.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    // Registered only on API 18 and later; on older versions,
                                    // cancelling the list leaves the progress dialog open.
                                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            progressDialog.dismiss();
                                        }
                                    });
                                }
                                builder.show();
                            }
                            
                        }
                    } catch (JSONException ex) {
                        Log.e(PackageDialogFragment.this.getTag(), ex.getMessage());
                    }
                }
            }
            
            @Override
            public String joinHeaderValues(HttpRequestBase httpRequest) {
                // Example: a base value "abc" with uid "42" gives "abc:42".
                return super.joinHeaderValues(httpRequest) + ":" + AppSettings.getInstance().uid;
            }
            
        };
        restClient.send();        
    }
    
    /**
     * Receives the result of a package purchase
     */
    public interface PurchaseListener {
        void onPurchaseResult(RestClient.Response response);
    }
    
    /**
     * Set only through newInstance; it is called for every purchase response.
     */
    private PurchaseListener listener;

    /**
     * Creates a package purchase dialog that reports the purchase result to the listener
     */
    public static PackageDialogFragment newInstance(Context context, PurchaseListener listener) {
        PackageDialogFragment fragment = new PackageDialogFragment();
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Purchases the given package for the current user
     *
     */
    private void purchasePackage(JSONObject packageJson){
        try {
            // Relies on progressDialog having been created in onCreateDialog(); it is shown again for the POST.
            progressDialog.show();
            Bundle bundle = new Bundle();
            // The POST carries the package's "id"; if that key is missing, the exception is logged
            // and no request is sent, while the progress dialog stays visible.
            bundle.putInt("package_id", packageJson.getInt("id"));
            RestClient restClient = new RestClient(getActivity(), RestClient.HttpMethod.POST, Uri.parse(ApiConfig.userPackagesUrl.replace(":id", AppSettings.getInstance().uid)), bundle){
                @Override
                public void setCachedResponse(RestClient.Response response) {
                    super.setCachedResponse(response);
                    Log.d(PackageDialogFragment.this.getTag(), "Purchase result " + response.getBody());
                    // Dismisses this fragment, then the progress dialog, then notifies the
                    // listener, and only then tries to dial.
                    PackageDialogFragment.this.dismiss();
                    if (response.getStatusCode() == 200) {
                        
                    }
                    progressDialog.dismiss();
                    // The listener gets the response whatever its status code.
                    listener.onPurchaseResult(response);            
                    dialShortCode(response);
                }
                
                @Override
                public String joinHeaderValues(HttpRequestBase httpRequest) {
                    return super.joinHeaderValues(httpRequest) + ":" + AppSettings.getInstance().uid;
                }
                
            };
            restClient.send();        
       } catch (JSONException ex) {
           Logger.getLogger(PackageDialogFragment.class.getName()).log(Level.SEVERE, null, ex);
       }
    }

    /**
     * Needs "package" in the body. If "attributes.short_code" is present, it starts ACTION_CALL to
     * "tel:" plus the code with request code 1; an empty body or a missing "package" is only logged.
     */
    protected void dialShortCode(RestClient.Response response) {
        try {
            JSONObject packageJSON = new JSONObject(response.getBody()).getJSONObject("package");
            if (packageJSON.has("attributes")) {
                JSONObject attributes = packageJSON.getJSONObject("attributes");
                if (attributes.has("short_code")) {
                    try {
                        // ACTION_CALL needs the call permission; a failure to start the call, for
                        // example a SecurityException, is caught and only logged.
                        startActivityForResult(new Intent(Intent.ACTION_CALL,
                                Uri.parse("tel:" + attributes.getString("short_code"))), 1);
                        
                    } catch (Exception ex) {
                        Log.e(getTag(), ex.getMessage());
                    }
                }
            }

        } catch (JSONException ex) {
           Logger.getLogger(PackageDialogFragment.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    // Shows a progress dialog while the packages load
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Created before loadPackages so that the response handlers and purchasePackage can use
        // it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.show();
        loadPackages();

        return progressDialog;
    }
}
