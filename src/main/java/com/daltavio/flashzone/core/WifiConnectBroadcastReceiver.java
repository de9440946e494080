/*
 * Joins the device to the ApiConfig.wifiSsid network as a PEAP enterprise network whenever a
 * broadcast arrives and access credentials exist. onReceive first checks whether Wi-Fi is already
 * on that network. If it is not, it records the DISC state and builds or reuses a saved profile.
 * It then fills in the enterprise credentials and adds or updates the profile through WifiManager
 * before enabling it and reconnecting. Below API 18 the credentials go through
 * configureLegacyEnterprise, which writes them into WifiConfiguration by reflection. The boolean
 * extra forceConnect decides whether the profile is enabled alongside other networks or
 * exclusively.
 */
package com.daltavio.flashzone.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.daltavio.flashzone.config.ApiConfig;
import com.daltavio.flashzone.model.AppSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class WifiConnectBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Fills the PEAP settings into config by reflection and returns the same object. If
	 * WifiConfiguration has a nested EnterpriseField class, each field holds an EnterpriseField
	 * whose setValue receives the string; otherwise the field itself is assigned. Any failure is
	 * logged and config is returned as far as it got, so the caller gets no error signal.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	WifiConfiguration configureLegacyEnterprise(WifiConfiguration config, String accessIdentity, String accessPassword) {
	    try {
	        Class  enterpriseFieldClass = null;
	        boolean legacy = false;
	        // getClasses lists only public member classes, so the nested class is matched by its
	        // binary name with the $ separator.
	        for (Class classEntry:WifiConfiguration.class.getClasses()) {
	            if (classEntry.getName().equals("android.net.wifi.WifiConfiguration$EnterpriseField")) {
	                enterpriseFieldClass = classEntry;
	                break;
	            }
	        }
	        if (enterpriseFieldClass==null) {
	            // no EnterpriseField class: the fields are set directly
	            legacy = true;
	        }
	        // WifiConfiguration fields used for the enterprise setup
	        Field phase2 = null,
	                eapMethod = null,
	                identity = null,
	                anonymousIdentity = null,
	                password = null,
	                ca_cert = null;
	        // search the fields by name
	        for (Field field:WifiConfiguration.class.getFields()) {
	            if (field.getName().equals("anonymous_identity")) {
	                anonymousIdentity=field;
	            } else if (field.getName().equals("ca_cert")) {
	                ca_cert=field;
	            } else if (field.getName().equals("eap")) {
	                eapMethod=field;
	            } else if (field.getName().equals("identity")) {
	                identity=field;
	            } else if (field.getName().equals("password")) {
	                password=field;
	            } else if (field.getName().equals("phase2")) {
	                phase2=field;
	            }
	        }
	        Method setValueMethod=null;
	        // find the EnterpriseField setter
	        if (!legacy) {
	            // If several public methods are named setValue, the last one listed is kept.
	            for (Method method:enterpriseFieldClass.getMethods()) {
	                if (method.getName().trim().equals("setValue")) {
	                    setValueMethod=method;
	                }
	            }
	        }
	        // A field missing on this platform stays null, so its get or set throws
	        // NullPointerException and the remaining values are skipped; the outer catch absorbs
	        // it.
	        if (!legacy) {
	            setValueMethod.invoke(eapMethod.get(config), "PEAP");
	        } else {
	            eapMethod.set(config,"PEAP");
	        }
	        // Phase 2 and the CA certificate are set to empty strings, while the access identity
	        // is written both as anonymous identity and as identity.
	        if (!legacy)
	            setValueMethod.invoke(phase2.get(config), "");
	        else
	            phase2.set(config,"");
	        if (!legacy)
	            setValueMethod.invoke(anonymousIdentity.get(config), accessIdentity);
	        else
	            anonymousIdentity.set(config,accessIdentity);
	        if (!legacy)
	            setValueMethod.invoke(ca_cert.get(config), "");
	        else
	            ca_cert.set(config,"");
	        if (!legacy)
	            setValueMethod.invoke(identity.get(config), accessIdentity);
	        else
	            identity.set(config, accessIdentity);
	        if (!legacy)
	            setValueMethod.invoke(password.get(config), accessPassword);
	        else
	            password.set(config, accessPassword);
	        // Both fields are looked up before either is written, so one missing field leaves both
	        // untouched; the inner catch logs it and the credentials already written stay in
	        // place.
	        try{
	            Field adhoc      = WifiConfiguration.class.getField("adhocSSID");
	            Field freq       = WifiConfiguration.class.getField("frequency");
	            adhoc.setBoolean(config,false);
	            freq.setInt(config,2462);
	        }catch(Exception e)
	        {
	            e.printStackTrace();
	            Log.e("WifiConnectBroadcastReceiver", String.valueOf(e.getMessage()));
	            // method execution continues
	        }
	    } catch (Exception ex) {
	        ex.printStackTrace();
	        Log.e("WifiConnectBroadcastReceiver", String.valueOf(ex.getMessage()));
	    }
	    return config;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppSettings.getInstance().hasAccessCredentials()) {
			ConnectionStateManager.getState(context, null, null);
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// getSSID may report the name with or without surrounding quotes, so both forms are
			// compared; while still connecting no broadcast is sent, but the method returns all
			// the same and leaves the join in progress alone.
			if (info.isConnectedOrConnecting() && wifiManager.getConnectionInfo() != null 
					&& (ApiConfig.wifiSsid.equals(wifiManager.getConnectionInfo().getSSID())
							|| ("\"" + ApiConfig.wifiSsid + "\"").equals(wifiManager.getConnectionInfo().getSSID()))) {
				if (info.isConnected())
					context.sendBroadcast(new Intent("wifi_connected"));
				return;
			} else {
				// Any other Wi-Fi state, including a connection to a different network, is
				// recorded as DISC before the profile is rebuilt.
				ConnectionStateManager.updateState(context, ConnectionStates.State.DISC, null);
			}

			@SuppressWarnings("unused")
			int networkId = -1;
			WifiConfiguration targetWifiConfig = null;
			List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

			if (configuredNetworks != null) {
				// Saved SSIDs are stored quoted; with no break, the last matching profile is kept,
				// and its settings are reused and overwritten below.
				for (WifiConfiguration wifiConfig : configuredNetworks) {
					if (("\"" + ApiConfig.wifiSsid + "\"").equals(wifiConfig.SSID)) {
						targetWifiConfig = wifiConfig;
						networkId = wifiConfig.networkId;
					}
				}
			}
			
			// A null network list, or no match, starts from a blank configuration.
			if (targetWifiConfig == null)
				targetWifiConfig = new WifiConfiguration();

			targetWifiConfig.SSID = "\"" + ApiConfig.wifiSsid + "\"";
			
			// From API 18 the public WifiEnterpriseConfig is used; when enterpriseConfig is null,
			// no credentials are written and the profile gets only the key management bits below.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				Log.i("WifiConnect", "Using enterpriseConfig");
				if (targetWifiConfig.enterpriseConfig != null)
				{
					WifiEnterpriseConfig enterpriseConfig = targetWifiConfig.enterpriseConfig;
					enterpriseConfig.setIdentity(AppSettings.getInstance().accessIdentity);
					enterpriseConfig.setAnonymousIdentity(AppSettings.getInstance().accessIdentity);
					enterpriseConfig.setPassword(AppSettings.getInstance().accessPassword);
					enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
				}
			} else {
				Log.i("WifiConnect", "Unable to use enterpriseConfig public, using hack method");
				targetWifiConfig = configureLegacyEnterprise(targetWifiConfig, AppSettings.getInstance().accessIdentity, AppSettings.getInstance().accessPassword);
			}
			
			// These bits request WPA-EAP key management with CCMP over WPA or RSN; bits already
			// set on a reused profile remain, because only set is called.
			targetWifiConfig.status = WifiConfiguration.Status.ENABLED;
            
            targetWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

            targetWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            targetWifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            targetWifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            targetWifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

            wifiManager.setWifiEnabled(true);
            
			// The list is fetched again, and the first saved profile with the quoted SSID decides
			// the path: if none is found, addNetwork is called and its return value becomes the
			// id; otherwise updateNetwork is called. saveConfiguration persists either result.
			int flashzoneNetworkId = -1;
			configuredNetworks = wifiManager.getConfiguredNetworks();
			if (configuredNetworks != null) {
				for (WifiConfiguration config : configuredNetworks) {
					if (config.SSID != null && config.SSID.equals("\"" + ApiConfig.wifiSsid + "\"")) {
						flashzoneNetworkId = config.networkId;
						break;
					}
				}
			}
			
			if (flashzoneNetworkId == -1) {
				flashzoneNetworkId = wifiManager.addNetwork(targetWifiConfig);
				wifiManager.saveConfiguration();		
			} else {
				wifiManager.updateNetwork(targetWifiConfig);
				wifiManager.saveConfiguration();			
			}
			
			// Without the forceConnect extra the value is false.
			boolean forceConnect = intent.getBooleanExtra("forceConnect", false);
			Log.d(this.getClass().toString(), "Get Extra forceConnect " + intent.getBooleanExtra("forceConnect", false));

			if (!forceConnect) {
				// Connect through the saved profile if it is found
				List<WifiConfiguration> configuredNetworks2 = wifiManager.getConfiguredNetworks();
				// In this branch forceConnect is already false, and the autoConnect check also
				// only sets false, so enableNetwork leaves other saved networks enabled after
				// disconnect drops the current one; the method returns even when no profile
				// matches.
				if (configuredNetworks2 != null) {
					for (WifiConfiguration config : configuredNetworks2) {
						if (config.SSID != null && config.SSID.equals("\"" + ApiConfig.wifiSsid + "\"")) {
							wifiManager.disconnect();
							
							if (AppSettings.getInstance().autoConnect)
								forceConnect = false;

							wifiManager.enableNetwork(config.networkId, forceConnect);
							wifiManager.reconnect();
							break;
						}
					}
					return;
				} 
			}
			
			// Reached when forceConnect is true or the list was null; here the profile is enabled
			// with all other networks disabled.
			wifiManager.enableNetwork(flashzoneNetworkId, true);
			wifiManager.reconnect();
		}
	}
}
