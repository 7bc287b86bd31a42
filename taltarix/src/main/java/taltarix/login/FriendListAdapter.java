/*
 * Backs a list view of friends. Each added FriendInfo is wrapped in a FriendItem and kept in
 * insertion order, and getView binds its name and an online or offline icon into a
 * friend_list_item row inflated through UIUtility. Rows are recycled with a ViewHolder stored in
 * the view tag, so child views are looked up by resource name only when a new row is inflated.
 * Every mutation calls notifyDataSetChanged so that attached lists redraw.
 */
package taltarix.login;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import taltarix.infrastructure.UIUtility;

public class FriendListAdapter extends BaseAdapter
{
    /**
     * Plain data record with public fields; a freshly made record starts with empty strings and
     * offline, so it renders without nulls.
     */
    public class FriendInfo
    {
        public FriendInfo()
        {
            m_szName = "";
            m_szID = "";
            m_szPhoto = "";
            m_bIsOnline = false;
        }
        
        public String m_szName;
        public String m_szID;
        public String m_szPhoto;
        public boolean m_bIsOnline;        
    }
     
    public FriendListAdapter()
    {
        // Icon ids are resolved once by name through the resource owner activity; a failed lookup
        // leaves 0.
        m_iOnlineImgID = UIUtility.GetResourceID("drawable", "libbtandroid_selected");
        m_iOfflineImgID = UIUtility.GetResourceID("drawable", "libbtandroid_selected");
    }
    
    public void addFriend(FriendInfo kInfo)
    {
        FriendItem kItem = new FriendItem();
        kItem.m_kInfo = kInfo;
        m_listFriendItem.add(kItem);
        
        this.notifyDataSetChanged();
    }
    
    public void UpdateOnline(String szID, boolean bOnline)
    {
        // Only the first friend with a matching id is updated, and the list is redrawn even if
        // none matched.
        int iCount = m_listFriendItem.size(); 
        FriendItem kItem = null;
        for(int i=0; i < iCount; i++)
        {
            kItem = m_listFriendItem.get(i);
            if(kItem.m_kInfo.m_szID.equals(szID))
            {
                kItem.m_kInfo.m_bIsOnline = bOnline;
                break;
            }
        }

        this.notifyDataSetChanged();
    }
    
    @Override
    public int getCount() 
    {
        return m_listFriendItem.size();
    }
    
    @Override
    public FriendInfo getItem(int position) 
    {
        // An out-of-range position gives null instead of throwing.
        if(position < 0 || position >= m_listFriendItem.size()) return null;
        
        FriendItem kItem = m_listFriendItem.get(position);
        return kItem.m_kInfo;
    }
    
   
    @Override
    public long getItemId(int position) 
    {
        // Ids are list positions; friends are only appended, so existing positions do not shift.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        ViewHolder kHolder = null; 
        // A null convertView means no recycled row is available. A new row is inflated, and its
        // child views are looked up once and cached in the tag.
        if(convertView == null) 
        {
            convertView = UIUtility.GetLayoutByID("friend_list_item");
        
            kHolder = new ViewHolder();
            int iPhotoID = UIUtility.GetResourceID("id", "friend_list_item_photo");
            kHolder.m_kPhoto = (ImageView)convertView.findViewById(iPhotoID);
            int iTextID = UIUtility.GetResourceID("id", "friend_list_item_name");
            kHolder.m_kName = (TextView)convertView.findViewById(iTextID);
            int iOnlineID = UIUtility.GetResourceID("id", "friend_list_item_online");
            kHolder.m_kOnline = (ImageView)convertView.findViewById(iOnlineID);
            convertView.setTag(kHolder);
        } 
        else 
        {
            // A recycled row is assumed to carry a ViewHolder tag, so it must have come from this
            // adapter.
            kHolder = (ViewHolder)convertView.getTag();
        }
        
        FriendItem kItem = m_listFriendItem.get(position);
        kHolder.m_kName.setText(kItem.m_kInfo.m_szName);        
        kHolder.m_kPhoto = kItem.m_kPhoto;
        
        if(kItem.m_kInfo.m_bIsOnline)
        {
            kHolder.m_kOnline.setImageResource(m_iOnlineImgID);
        }
        else
        {
            kHolder.m_kOnline.setImageResource(m_iOfflineImgID);
        }        
        
        return convertView;
    }
    
    private class ViewHolder
    {
        public TextView   m_kName = null;
        public ImageView  m_kPhoto = null;
        public ImageView  m_kOnline = null;
    }
    
    private class FriendItem
    {        
        public ImageView  m_kPhoto = null;
        public FriendInfo m_kInfo;
    }
    
    int m_iOnlineImgID = 0;
    int m_iOfflineImgID = 0;    
    List<FriendItem> m_listFriendItem = new ArrayList<FriendItem>();
    
}
