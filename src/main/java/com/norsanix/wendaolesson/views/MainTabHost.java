package com.norsanix.wendaolesson.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab model class that supports adding tabs.<p>
 * It encapsulates FragmentManager and uses only this in order to perform
 * fragment transaction.
 * Note: This is different from typical TabWidget and TabHost.
 * <br>
 */
public class MainTabHost extends LinearLayout implements View.OnClickListener
{
    /**
     * Tab i's TabInfo, its entry in mSavedState and its widget id i share one index. addTab grows
     * both lists together.
     */
    private final ArrayList<TabInfo> mTabList = new ArrayList<TabInfo>();
    
    private ArrayList<Fragment.SavedState> mSavedState = new ArrayList<Fragment.SavedState>();
    
    private FragmentManager mFragmentManager = null;

    /** Currently selected tab index.*/
    private int mSelectedTab = 0;
    
    private IOnTabChangedListener mListener = null;

    /**
     * @param context context
     * @param attrs attributes
     */
    public MainTabHost(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * @param context
     * @param attrs AttributeSet
     * @param defStyle int
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public MainTabHost(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the FragmentManager used for the tab fragment transactions.
     * 
     * @param manager
     *            FragmentManager
     */
    public void setup(FragmentManager manager)
    {
        // Must be called before addTab is used with setCurrentTab or before attach, because every
        // tab change builds its transaction on this manager.
        mFragmentManager = manager;
    }

    /**
     * call {@link #setup} first, then use addTab to add more tabs.
     * 
     * @param tabWidget View
     * @param clz Classs<?>
     * @param tag String
     * @param args Bundle
     */
    public void addTab(View tabWidget, Class<?> clz, String tag, Bundle args)
    {
        // Zero width with weight 1 splits the row width equally among tab widgets.
        final LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        lp.weight = 1.0f;
        addView(tabWidget, lp);
        
        //Set view id as the fragment position.
        tabWidget.setId(mTabList.size());
        
        // onClick uses the clicked view's id as the tab index, so it relies on the id set above.
        tabWidget.setOnClickListener(this);
        
        TabInfo tab = new TabInfo(tag, clz, args);
        mTabList.add(tab);
        // A null placeholder keeps mSavedState aligned with mTabList.
        mSavedState.add(null);
    }

    /**
     * get tab tag.
     * @return tab tag.
     */
    public String getCurrentTabTag()
    {
        // Returns null while no tabs exist.
        return mTabList.size() == 0 ? null : mTabList.get(mSelectedTab).mTag;
    }

    /**
     * Switches to the tab at the given index.
     * @param index
     *          int, -1 means the currently selected tab.
     * 
     * @param forced
     *          if true, switch even if the tab is already selected.
     */
    public void setCurrentTab(int index, boolean forced)
    {
    	Logger.i("zxxtag", "tabHost setCurrentTab index:"+index);
    	
    	// -1 re-selects the current tab. Without forced, choosing the already selected tab does
    	// nothing.
    	if(index == -1)
    	{
    		index = mSelectedTab;
    	}
    	
    	if ((index != mSelectedTab) || forced)
    	{
    		doTabChange(index);
    		//Update tabWidget selected state
            if (mSelectedTab != -1)
            {
                // Child indexes match tab indexes only while tab widgets are the only children of
                // this layout.
                getChildAt(mSelectedTab).setSelected(false);
            }
            getChildAt(index).setSelected(true);
            
            mSelectedTab = index;
            
            if(mListener != null)
            {
                mListener.onTabChanged(mSelectedTab);
            }
		}
    }

    public void setOnTabChangedListener(IOnTabChangedListener l)
    {
        mListener = l;
    }
    
    /**
     * update fragment list.
     * 
     * @param size
     *            the number of tabs.
     * @return List<Fragment>
     */
    private List<Fragment> initFragment(int size)
    {
        List<Fragment> tabFragmentList = new ArrayList<Fragment>();
        for (int i = 0; i < size; i++)
        {
        	//used by add fragment transaction for identification.
            Fragment fragment = mFragmentManager.findFragmentByTag(mTabList.get(i).mTag);
            // A null entry means no fragment was added under that tag yet. Each tab needs a
            // distinct tag for this lookup.
            tabFragmentList.add(fragment);
        }

        return tabFragmentList;
    }

    /**
     * Every existing tab fragment is hidden, then the target is shown or added, so at most one tab
     * fragment is visible after the commit. commitAllowingStateLoss lets a switch go through after
     * the host's state was saved; such a change may then be lost on restore.
     */
    private void doTabChange(int index)
    {
    	Logger.d("TAG","tabList size =  " + mTabList.size());
    	//Use show()/hide() instead of add/replace.
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        
        //Get the existing fragment of each tab
        List<Fragment> mTabFragments = initFragment(mTabList.size());
        if (mTabFragments != null)
        {
            //Hide other tab
            for(int i=0;i<mTabFragments.size();i++)
            {
                if(mTabFragments.get(i)!=null){
                    ft.hide(mTabFragments.get(i));
                }                
            }
        }
        
        final TabInfo toTabInfo = mTabList.get(index);
        Fragment to = null;
        if(mTabFragments != null){
            to = mTabFragments.get(index);    
        }
        
        //Add belonged tab
        if (to == null)
        {
            // A new fragment gets the tab's args and, if present, the state kept for that tab.
            to = Fragment.instantiate(getContext(), toTabInfo.mClass.getName(), toTabInfo.mArgs);

            //If we already have a fragment state for this tab, restore it in to the
            // fragment as it is created.
            Fragment.SavedState save = mSavedState.get(index);
            if (save != null)
            {
                to.setInitialSavedState(save);
            }
            
            ft.add(R.id.tab_content, to, toTabInfo.mTag);
            
        }
        else
        {
            //The fragment exists, then show it.
            ft.show(to);
        }
        //transaction commit
        ft.commitAllowingStateLoss();
      
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Forcing the current tab on attach makes its fragment appear once the view is in a
        // window, without waiting for a click.
        setCurrentTab(mSelectedTab, true);
    }

    @Override
    public void onClick(View v)
    {
        setCurrentTab(v.getId(), false);
    }

    static class SavedState extends BaseSavedState
    {
    	private int mSelectedIndex;
        private ArrayList<Fragment.SavedState> mFragmentStates;
        
        SavedState(Parcelable superState)
        {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) 
        {
            super.writeToParcel(out, flags);
            // Fields are written in this order, and the Parcel constructor must read them in the
            // same order.
            out.writeInt(mSelectedIndex);
            out.writeTypedList(mFragmentStates);
        }
        
        private SavedState(Parcel in)
        {
            super(in);
            mSelectedIndex = in.readInt();
            mFragmentStates = new ArrayList<Fragment.SavedState>();
            in.readTypedList(mFragmentStates, Fragment.SavedState.CREATOR);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>()
		{
		    @Override
		    public SavedState createFromParcel(Parcel in)
		    {
		        return new SavedState(in);
		    }
		
		    @Override
		    public SavedState[] newArray(int size)
		    {
		        return new SavedState[size];
		    }
		};
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);
        state.mSelectedIndex = mSelectedTab;
        state.mFragmentStates = mSavedState;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        SavedState ss = (SavedState) state;
        // setCurrentTab below is forced, so the transaction runs again for the restored index even
        // though it equals mSelectedTab.
        mSelectedTab = ss.mSelectedIndex;
        
        super.onRestoreInstanceState(ss.getSuperState());
        // Replaces the per-tab state list with the restored one; readTypedList keeps null entries,
        // so the indexes stay aligned.
        mSavedState = ss.mFragmentStates;
        setCurrentTab(ss.mSelectedIndex, true);
    }

    
    /**
     * This class holds the per-tab data.
     */
    private static final class TabInfo
    {
        /**
         * The tag string of the fragment. 
         */
        private final String mTag;
        /**
         * The fragment class object.
         */
        private final Class<?> mClass;
        /**
         * The fragment parametre, can be null.
         */
        private final Bundle mArgs;
        

        TabInfo(String tag, Class<?> clz, Bundle args)
        {
            mTag = tag;
            mClass = clz;
            mArgs = args;
        }
        
        @Override
        public String toString()
        {
            return mTag;
        }
    }
    
    public interface IOnTabChangedListener{
    	void onTabChanged(int index);
    }
}
