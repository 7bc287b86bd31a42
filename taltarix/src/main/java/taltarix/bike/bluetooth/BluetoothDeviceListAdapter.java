/*
 * Renders one row per device address, showing an icon only for the address set as paired and
 * appending a label to the address set as last connected. The dialog supplies the row layout,
 * label text, and icon and text view IDs through the setters before rows are drawn, since getView
 * looks these up on every call.
 */
package taltarix.bike.bluetooth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class BluetoothDeviceListAdapter extends ArrayAdapter<String> {
        private int         mResource;  // Resource ID for the View
        private LayoutInflater mInflater;  // Layout inflater
        private String mPairedDeviceAddress = "";
        private String mLastConnectedDeviceAddress = "";
        private String mLastConnectedString = "";
        private int mIconResourceID;
        private int mTextResourceID;
        public BluetoothDeviceListAdapter(Context context, int resource) {
            super(context, resource);
            this.mResource = resource;
            
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }
        
        public void SetPairedDeviceAddress(String szDeviceAddress)
        {
        	mPairedDeviceAddress = szDeviceAddress;
        }
        
        public void SetLastConnectedDeviceAddress(String szDeviceAddress)
        {
       	 mLastConnectedDeviceAddress = szDeviceAddress;
        }
        
        public void SetLastConnectedString(String szString)
        {
       	 mLastConnectedString = szString;
        }
        
        public void SetItemIconResourceID(int resourceID)
        {
       	 mIconResourceID = resourceID;
        }
        
        public void SetItemTextResourceID(int resourceID)
        {
       	 mTextResourceID = resourceID;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflate a new view if necessary
            if (convertView == null) {
                // Rows are recycled, and a reused view keeps its old visibility and text, so both
                // are set on every call below.
                convertView = mInflater.inflate(mResource,null);
            }

            // Fill the view
            String szAddress = getItem(position);            

            // Show the icon only for the paired device
            ImageView iconView = (ImageView) convertView.findViewById(mIconResourceID);
            // compareTo needs a non-null item and gives 0 only for equal strings.
            if (szAddress.compareTo(mPairedDeviceAddress) == 0)
            {
            	iconView.setVisibility(View.VISIBLE);	
            }
            else
            {
            	// INVISIBLE rather than GONE keeps the icon's space, so the text lines up across
            	// rows.
            	iconView.setVisibility(View.INVISIBLE);
            	
            }

            // Display the address, marked if it is the last connected device
            TextView textView = (TextView) convertView.findViewById(mTextResourceID);
            if (szAddress.compareTo(mLastConnectedDeviceAddress) == 0)
            {
            		// The last-connected row reads its address, four spaces, then the label from
            		// SetLastConnectedString.
            		textView.setText(szAddress+"    "+mLastConnectedString);
            }
            else
            	textView.setText(szAddress);
            

            return convertView;
        }
    }
