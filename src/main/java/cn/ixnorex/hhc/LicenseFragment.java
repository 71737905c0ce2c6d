/*
 * Shows the license preferences and wires two of them to LicenseManager. Checking reads the
 * adapter serial over USB and needs a non-empty serial and an internet connection. It then
 * downloads the license for that serial and alerts with the outcome. Downloading needs only the
 * connection. While resumed, the fragment is registered as a shared-preference listener, whose
 * callback ignores every change.
 */
package cn.ixnorex.hhc;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import cn.ixnorex.hhc.usbAdapter.UsbAdapter;
import cn.ixnorex.hhc.utils.Utils;

public class LicenseFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    
        // Loads the license preferences from XML
        addPreferencesFromResource(R.xml.license_activity);
        
        // Must follow addPreferencesFromResource, because findPreference only finds keys already
        // loaded from the XML.
        setClickListener();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause()
    {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        
        super.onPause();
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key)
    {
        
    }
    
    private void setClickListener()
    {
        // The keys must match those in the license_activity resource; an absent key would make
        // findPreference return null here.
        Preference prefLicenseCheck = findPreference("prefLicenseCheck");
        prefLicenseCheck.setOnPreferenceClickListener(mOnCheckLicense);
        
        Preference prefLicenseDownload = findPreference("prefLicenseDownload");
        prefLicenseDownload.setOnPreferenceClickListener(mOnDownloadLicense);
    }
    
    private Preference.OnPreferenceClickListener mOnCheckLicense = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            UsbAdapter usbAdapter = new UsbAdapter(getActivity());
            String uniqueNumber = usbAdapter.UsbAdapterReadSn(getActivity());
            // An empty serial is treated as no adapter connected and stops here before any network
            // use.
            if ("".equals(uniqueNumber)) {
                Utils.Alert(getActivity(), R.string.dialog_adapter_not_connected);
                return true;
            }
            
            if (!Utils.isConnectedToInternet()) {
                Utils.Alert(getActivity(), R.string.license_manager_no_network);
                return true;
            }

            LicenseManager.downloadLicense(getActivity(), uniqueNumber, true,
                    new LicenseManager.OnLicenseCheckFinish() {

                        @Override
                        public void onLicenseCheckFinish(int errorCode) {

                            // Error code 0 is success; any other code is passed straight to
                            // Utils.Alert.
                            if (errorCode == 0) {
                                Utils.Alert(getActivity(), R.string.license_manager_dialog_updated);
                            } else {
                                Utils.Alert(getActivity(), errorCode);
                            }
                        }
                    });
            
            // Returning true marks the click as handled by this listener.
            return true;
        }
    };
    
    private Preference.OnPreferenceClickListener mOnDownloadLicense = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            
            // Unlike the check, this needs no adapter serial, only a network connection.
            if (!Utils.isConnectedToInternet()) {
                Utils.Alert(getActivity(), R.string.license_manager_no_network);
                return true;
            }
            
            LicenseManager.downloadLicense(getActivity());
            return true;
        }
    }; 
}
