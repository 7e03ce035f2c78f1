/*
 * Hosts the app's screens as fragments inside R.id.fragment_main, each tagged with its CASE_
 * number, and switches between them through showFragment. EventBus events for the map, the
 * elevation profile and generic fragment requests become ScreenTransition objects. A transition's
 * type (DIRECT, INDIRECT, LINK, CAB, BACK, RESTORE) decides the animation and how mBackStack is
 * trimmed or pushed. The map fragment is kept in the manager beneath other screens, while photo
 * detail, photo metadata and compass are removed once left and the rest are hidden. The back stack
 * is written to SP after every switch, on pause and on instance saving, and read back in
 * onResumeFragments, where its top entry is shown again as a RESTORE transition.
 */
package com.taldatra.app.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.backstack.BackStackEntry;
import com.taldatra.app.activity.backstack.OptionalKnownDetailData;
import com.taldatra.app.activity.backstack.ScreenTransition;
import com.taldatra.app.fragments.CompassFragment;
import com.taldatra.app.fragments.DetailPhotoFragment;
import com.taldatra.app.fragments.DetailUserFragment;
import com.taldatra.app.fragments.ElevProfileFragment;
import com.taldatra.app.fragments.FeedFragment;
import com.taldatra.app.fragments.GoogleMapFragment;
import com.taldatra.app.fragments.HelpFragment;
import com.taldatra.app.fragments.IfBaseFragment;
import com.taldatra.app.fragments.LicensesFragment;
import com.taldatra.app.fragments.NewSelectorFragment;
import com.taldatra.app.fragments.OfflineTilesFragment;
import com.taldatra.app.fragments.PhotoMetadataEditFragment;
import com.taldatra.app.fragments.SettingsFragment;
import com.taldatra.app.fragments.TreeFragment;
import com.taldatra.app.fragments.WikiFragment;
import com.taldatra.app.fragments.resupply.OrdersFragment;
import com.taldatra.app.fragments.resupply.ResupplyOrderFragment;
import com.taldatra.app.intro.CreateAccountFragment;
import com.taldatra.app.intro.MainFragmentTrailPicker;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Events.EventShowFragment;
import com.taldatra.app.util.Events.EventShowOnElevProfile;
import com.taldatra.app.util.Events.EventShowOnMap;
import com.taldatra.app.util.Keyboard;
import com.taldatra.app.util.SP;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements SaveStateIf through loadState and saveState, which the lifecycle methods below call.
 */
public class FragmentSwitchingActivity extends AppCompatActivity implements SaveStateIf {
    /**
     * Each CASE_ number is both the switch key in createFragment and, as a decimal string, the
     * FragmentManager tag of that screen's fragment, so the manager holds one instance per number.
     * CASE_INVITE and CASE_ABOUT have no case in createFragment and fall to its default.
     */
    public static final int CASE_MAP = 0;
    public static final int CASE_TREE = 1;
    public static final int CASE_ELEVPROFILE = 2;
    public static final int CASE_FEED = 3;
    public static final int CASE_INVITE = 4;
    public static final int CASE_OFFLINE_TILES = 5;
    public static final int CASE_WIKI = 6;
    public static final int CASE_ORDERS = 7;
    public static final int CASE_SETTINGS = 8;
    public static final int CASE_COMPASS = 9;
    public static final int CASE_HELP = 10;
    public static final int CASE_ABOUT = 11;
    public static final int CASE_DETAIL_USER = 12;
    public static final int CASE_DETAIL_PHOTO = 13;
    public static final int CASE_CREATE_ACCOUNT = 14;
    public static final int CASE_LICENSES = 15;
    public static final int CASE_TRAIL_PICKER = 16;
    public static final int CASE_PHOTO_METADATA = 17;
    public static final int CASE_NEW_SELECTOR = 18;
    public static final int CASE_RESUPPLY_ORDER = 19;

    /**
     * Lies above MAX_FRAGMENT, so the hide/remove scan in showFragment never looks up a fragment
     * under this tag; createFragment maps it through its default case.
     */
    public static final int CASE_LEADERBOARD = 99;


    public static final int MAX_FRAGMENT = CASE_RESUPPLY_ORDER; //Highest fragment tag scanned when switching fragments

    /**
     * Ordered history of shown screens with the current one on top; showFragment trims and pushes
     * it by fragment level, and it is persisted to SP under the key "backstack".
     */
    protected final Stack<BackStackEntry> mBackStack = new Stack<>();
    /**
     * Fragment shown last by showFragment; while it is null, showFragment counts the old level as
     * 0 and its final push branch adds no entry.
     */
    protected IfBaseFragment mActiveFragment = null;


    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventShowOnMap ev) {
        ScreenTransition st;
        // A REGULAR request becomes an INDIRECT transition, which trims deeper back-stack entries;
        // coordinates travel along only when both are present.
        if(ev.type()== EventShowOnMap.Type.REGULAR) {
            OptionalKnownDetailData data = null;
            if (ev.getLate6().isPresent() && ev.getLone6().isPresent()) {
                data = new OptionalKnownDetailData();
                data.late6 = ev.getLate6().get();
                data.lone6 = ev.getLone6().get();
            }
            st = ScreenTransition.builder()
                    .type(ScreenTransition.Type.INDIRECT)
                    .whichFragment(FragmentSwitchingActivity.CASE_MAP)
                    .object_id(ev.getId())
                    .object_version(ev.getVersion())
                    .optionalKnownDetailData(data)
                    .build();
        }else if(ev.type() == EventShowOnMap.Type.CAB) {
            // CAB transitions reach the push branch in showFragment without trimming, and carry no
            // coordinates.
            st = ScreenTransition.builder()
                    .type(ScreenTransition.Type.CAB)
                    .whichFragment(FragmentSwitchingActivity.CASE_MAP)
                    .object_id(ev.getId())
                    .object_version(ev.getVersion())
                    .build();
        }else{
            // Any other event type is rejected, so a new type needs its own branch here.
            throw new IllegalArgumentException();
        }
        showFragment(st);
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventShowOnElevProfile ev) {
        // Always an INDIRECT move to the elevation profile, so entries deeper than that screen's
        // level are popped before any push.
        ScreenTransition st = ScreenTransition.builder()
                .type(ScreenTransition.Type.INDIRECT)
                .whichFragment(FragmentSwitchingActivity.CASE_ELEVPROFILE)
                .object_id(ev.getId())
                .object_version(ev.getVersion())
                .build();
        showFragment(st);
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventShowFragment ev) {
        ScreenTransition st;
        // The three branches differ only in transition type, which decides the back-stack handling
        // in showFragment: INDIRECT trims and then may push, CAB pushes, and RESTORE leaves the
        // stack unchanged.
        if(ev.type()==EventShowFragment.Type.REGULAR) {
            st = ScreenTransition.builder()
                    .type(ScreenTransition.Type.INDIRECT)
                    .whichFragment(ev.which())
                    .object_id(ev.object_id())
                    .object_version(ev.object_version())
                    .bundle(ev.bundle())
                    .photoFragmentUnderneath(ev.photoFragmentUnderneath())
                    .build();
        }else if(ev.type()==EventShowFragment.Type.CAB){
            st = ScreenTransition.builder()
                    .type(ScreenTransition.Type.CAB)
                    .whichFragment(ev.which())
                    .object_id(ev.object_id())
                    .object_version(ev.object_version())
                    .bundle(ev.bundle())
                    .photoFragmentUnderneath(ev.photoFragmentUnderneath())
                    .build();
        }else if(ev.type()==EventShowFragment.Type.RESTORE){
            st = ScreenTransition.builder()
                    .type(ScreenTransition.Type.RESTORE)
                    .whichFragment(ev.which())
                    .object_id(ev.object_id())
                    .object_version(ev.object_version())
                    .bundle(ev.bundle())
                    .photoFragmentUnderneath(ev.photoFragmentUnderneath())
                    .build();
        }else{
            // Types other than REGULAR, CAB and RESTORE are rejected.
            throw new IllegalArgumentException();
        }
        showFragment(st);
    }

    /**
     * Returns the live stack, not a copy, so changes made by callers affect the next showFragment
     * and saveState.
     */
    public Stack<BackStackEntry> getBackStack() {
        return mBackStack;
    }

    public IfBaseFragment getActiveFragment() {
        return mActiveFragment;
    }

    /**
     * Returns the fragment number of the entry just below the top, which is the screen a BACK
     * transition would show, or -1 when fewer than two entries exist. Example: a stack of a map
     * entry and then a tree entry returns 0, CASE_MAP.
     */
    public int backStackPeekFragmentNumber(){
        int ret = -1;
        if(mBackStack.size()>=2){
            BackStackEntry e = mBackStack.get(mBackStack.size()-2);
            ret=e.whichFragment();
        }
        return ret;
    }


    /**
     * Replaces the in-memory stack with the persisted one and re-shows its top as a RESTORE
     * transition. Because RESTORE is excluded from both trimming and pushing in showFragment, the
     * restored stack is kept exactly as loaded.
     */
    @Override
    public void loadState(){
        mBackStack.clear();
        mBackStack.addAll(SP.getDef().getBackstack("backstack"));
        Log.e("e","LOADED RESUME BACKSTACK: " + mBackStack);
        if(!mBackStack.isEmpty()) {
            BackStackEntry e1 = mBackStack.peek();
            ScreenTransition.Build stb = ScreenTransition.builder()
                    .type(ScreenTransition.Type.RESTORE)
                    .whichFragment(e1.whichFragment())
                    .object_id(e1.object_id())
                    .object_version(e1.object_version());

            //Also attach the fragment underneath
            if(e1.whichFragment()==FragmentSwitchingActivity.CASE_DETAIL_PHOTO){
                // Only the presence of this value matters: showFragment checks isPresent and then
                // shows the map underneath the photo detail.
                if(mBackStack.size()>=2) {
                    BackStackEntry e2 = mBackStack.get(mBackStack.size() - 2);
                    stb.photoFragmentUnderneath(Optional.of(e2.whichFragment()));
                }
            }

            ScreenTransition st = stb.build();
            showFragment(st);
        }else{
            // With no saved history, a DIRECT transition to the map pushes it as the single base
            // entry.
            ScreenTransition st = ScreenTransition.builder()
                    .type(ScreenTransition.Type.DIRECT)
                    .whichFragment(FragmentSwitchingActivity.CASE_MAP)
                    .build();
            showFragment(st);
        }
    }

    /**
     * Writes the stack and the active fragment's number. It expects mActiveFragment to be set,
     * which showFragment does on every switch; apply() stores asynchronously.
     */
    @Override
    public void saveState(){
        Log.e("e","WROTE BACKSTACK " + mBackStack);
        SP.getDef().edit()
                .putBackstack("backstack", mBackStack)
                .putInt("ACTIVE_FRAGMENT", mActiveFragment.fragmentNumber())
                .apply();
    }

    /**
     * Only the map fragment is created here. It is added hidden so that later switches find it by
     * tag; after recreation the FragmentManager may already hold it, and then nothing is added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FragmentManager fm = getFragmentManager();
        List<Integer> frags = new ArrayList<Integer>(){{
            add(FragmentSwitchingActivity.CASE_MAP);
        }};
        for(int whichFragment:frags){
            Fragment frag = fm.findFragmentByTag(String.valueOf(whichFragment));
            if(frag==null) { //Only add fragments not already present in the fragment manager
                frag = (Fragment) createFragment(whichFragment,null);
                if (frag != null) {
                    int __fragment_main = R.id.fragment_main;
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(__fragment_main,frag,String.valueOf(whichFragment));
                    // Stays hidden until showFragment, reached from loadState in
                    // onResumeFragments, shows the right screen.
                    ft.hide(frag);
                    ft.commit();
                }
            }
        }
    }
    /**
     * Back-key handling is split across down and up: only the first press (repeat count 0) starts
     * tracking and is consumed, while repeats and other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean consumed = false;

        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            event.startTracking();
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = false;

        // Back is acted on at release only when the press was tracked and not cancelled, so
        // onBackPressed runs once per press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
                && !event.isCanceled()) {
            onBackPressed();
            consumed = true;
        } else {
            consumed = super.onKeyUp(keyCode, event);
        }

        return consumed;
    }

    @Override
    protected void onResumeFragments(){ //Restores the saved back stack once the fragments are resumed
        super.onResumeFragments();
        loadState();
    }
    /**
     * Pausing and instance saving both persist the back stack, so the next onResumeFragments, in
     * this or a recreated activity, restores it.
     */
    @Override
    protected void  onPause(){
        super.onPause();
        saveState();
    }
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        saveState();
    }


    /**
     * Maps a CASE_ number to a new fragment instance. The bundle becomes the arguments only here,
     * so a fragment that showFragment finds by tag keeps its earlier arguments. Callers cast the
     * result to Fragment.
     */
    private IfBaseFragment createFragment(int position,Bundle bundle) {
        IfBaseFragment newFragment;
        switch (position) {
            case CASE_MAP:
                newFragment=new GoogleMapFragment();
                break;
            case CASE_FEED:
                newFragment=new FeedFragment();
                break;
            case CASE_TREE:
                newFragment=new TreeFragment();
                break;
            case CASE_WIKI:
                newFragment=new WikiFragment();
                break;
            case CASE_COMPASS:
                newFragment=new CompassFragment();
                break;
            case CASE_ELEVPROFILE:
                newFragment=new ElevProfileFragment();
                break;
            case CASE_SETTINGS:
                newFragment=new SettingsFragment();
                break;
            case CASE_HELP:
                newFragment=new HelpFragment();
                break;
            case CASE_DETAIL_USER:
                newFragment=new DetailUserFragment();
                break;
            case CASE_LICENSES:
                newFragment=new LicensesFragment();
                break;
            case CASE_DETAIL_PHOTO:
                newFragment=new DetailPhotoFragment();
                break;
            case CASE_CREATE_ACCOUNT:
                newFragment=new CreateAccountFragment();
                break;
            case CASE_OFFLINE_TILES:
                newFragment=new OfflineTilesFragment();
                break;
            case CASE_ORDERS:
                newFragment=new OrdersFragment();
                break;
            case CASE_RESUPPLY_ORDER:
                newFragment=new ResupplyOrderFragment();
                break;
            case CASE_PHOTO_METADATA:
                newFragment=new PhotoMetadataEditFragment();
                break;
            case CASE_TRAIL_PICKER:
                newFragment=new MainFragmentTrailPicker();
                break;
            case CASE_NEW_SELECTOR:
                newFragment=new NewSelectorFragment();
                break;
            // Unlisted numbers, such as CASE_INVITE, CASE_ABOUT and CASE_LEADERBOARD, yield a
            // TreeFragment, which the caller still tags with the requested number.
            default:
                newFragment=new TreeFragment();
                break;
        }
        if(bundle!=null){
            ((Fragment)newFragment).setArguments(bundle);
        }
        return newFragment;
    }





    /**
     * Performs one screen switch in a single FragmentTransaction. It picks the target, chooses
     * animations from fragment levels, makes sure the map exists, and removes or hides the other
     * tagged fragments. It then updates mBackStack by transition type, commits, records the new
     * active fragment and saves state. commitAllowingStateLoss lets a switch that arrives after
     * state was saved go through where commit() would throw.
     */
    public IfBaseFragment showFragment(ScreenTransition st){
        int __fragment_main = R.id.fragment_main;
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();


        int whichFragment;
        Optional<DetailTypeEnum> detailType;
        Bundle bundle = null;
        // BACK targets the entry below the top, which is popped later in the back-stack step;
        // bundle stays null, so a recreated fragment gets no arguments.
        if(st.type() == ScreenTransition.Type.BACK) {
            if(mBackStack.size()>=2) {
                BackStackEntry e = mBackStack.get(mBackStack.size() - 2);
                whichFragment = e.whichFragment();
                detailType = e.detailType();
            }else{
                // Going back needs at least two entries; with one or none this throws.
                throw new IllegalArgumentException();
            }
        }else{
            whichFragment = st.whichFragment();
            detailType = st.detailType();
            bundle = st.bundle();
        }


        // Reuses the fragment under the target's tag; otherwise it creates one, which is added in
        // this same transaction further down.
        Fragment nextFrag = fm.findFragmentByTag(String.valueOf(whichFragment));
        boolean addNextFrag=false;
        if(nextFrag==null) {
            nextFrag = (Fragment) createFragment(whichFragment,bundle);
            if(nextFrag!=null) {
                addNextFrag=true;
            }
        }
        if(nextFrag instanceof GoogleMapFragment){
            ((GoogleMapFragment)nextFrag).setStartLoadingAfterMapReady();
        }

        // Levels give screen depth; with no active fragment yet the old level counts as 0.
        int oldLevel;
        if(mActiveFragment!=null){
            oldLevel=mActiveFragment.fragmentLevel();
        }else{
            oldLevel=0;
        }
        int nextLevel = ((IfBaseFragment)nextFrag).fragmentLevel();

        //Set animation
        if(whichFragment == CASE_DETAIL_PHOTO || whichFragment == CASE_PHOTO_METADATA) { //Set no animation if next fragment is Photo Detail or Photo Metadata
            ft.setCustomAnimations(R.animator.noop, R.animator.noop);
        }else if(nextLevel>oldLevel){
            ft.setCustomAnimations(R.animator.slide_in_from_left, R.animator.slide_out_to_right);
        }else if(nextLevel<oldLevel){
            ft.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left);
        }else{
            // At equal levels only map-to-map switches slide, from the right for LINK and from the
            // left otherwise; other same-level switches fade.
            if(mActiveFragment instanceof GoogleMapFragment && nextFrag instanceof GoogleMapFragment){
                if(st.type() == ScreenTransition.Type.LINK){
                    ft.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left);
                }else {
                    ft.setCustomAnimations(R.animator.slide_in_from_left, R.animator.slide_out_to_right);
                }
            }else {
                ft.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
            }
        }


        if((mActiveFragment!=null && mActiveFragment instanceof DetailPhotoFragment && (whichFragment == CASE_MAP || whichFragment == CASE_PHOTO_METADATA)) //Set no animation if previous fragment is Photo Detail and next fragment is Map or Photo Metadata
                || (mActiveFragment!=null && mActiveFragment instanceof GoogleMapFragment && whichFragment == CASE_DETAIL_PHOTO)){ //Set no animation if previous fragment is Map and next fragment is Photo Detail
            // This later call overrides whatever animations were chosen above, so these map/photo
            // pairs switch instantly.
            ft.setCustomAnimations(0, 0);
        }

        // On API level 19 and below, the map view inside the map fragment is shrunk to 1x1 pixels
        // while the trail picker is shown and set back to MATCH_PARENT when leaving the picker.
        // Both steps do nothing if the map fragment, its view or the map view is missing.
        if(Build.VERSION.SDK_INT<=19) {
            if (whichFragment == CASE_TRAIL_PICKER) {
                Fragment dpf = fm.findFragmentByTag(String.valueOf(CASE_MAP));
                if (dpf != null && dpf.getView() != null) {
                    View map = dpf.getView().findViewById(R.id.map);
                    if (map != null) {
                        map.getLayoutParams().height = 1;
                        map.getLayoutParams().width = 1;
                        map.invalidate();
                        map.requestLayout();
                    }
                }
            }else if(mActiveFragment!=null && mActiveFragment instanceof MainFragmentTrailPicker) {
                Fragment dpf = fm.findFragmentByTag(String.valueOf(CASE_MAP));
                if (dpf != null && dpf.getView() != null) {
                    View map = dpf.getView().findViewById(R.id.map);
                    if (map != null) {
                        map.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
                        map.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
                        map.invalidate();
                        map.requestLayout();
                    }
                }
            }
        }





        if(whichFragment == CASE_DETAIL_PHOTO || whichFragment == CASE_PHOTO_METADATA){
            if(st.photoFragmentUnderneath().isPresent()) {
                Fragment dpf = fm.findFragmentByTag(String.valueOf(CASE_MAP));

                // The map is created if absent and shown in either case, so it stays visible
                // beneath the photo screen.
                if (dpf == null) {
                    dpf = (Fragment) createFragment(CASE_MAP, null);
                    ft.add(__fragment_main, dpf, String.valueOf(CASE_MAP));
                    ft.show(dpf);
                }else{
                    ft.show(dpf);
                }
            }
        }else if(whichFragment != CASE_MAP){
            // Every other non-map target makes sure the map fragment exists; the scan below never
            // hides or removes it.
            Fragment dpf = fm.findFragmentByTag(String.valueOf(CASE_MAP));
            if(dpf==null){
                dpf = (Fragment) createFragment(CASE_MAP,null);
                ft.add(__fragment_main, dpf, String.valueOf(CASE_MAP));
            }
        }


        // Only a newly created target is added; a reused one is already in the manager.
        if(addNextFrag){
            ft.add(__fragment_main, nextFrag, String.valueOf(whichFragment));
        }


        //Close the keyboard when switching to another fragment
        if(mActiveFragment != nextFrag){
            Keyboard.close(this);
        }

        // Scans tags 0 to MAX_FRAGMENT; each existing fragment other than the target is removed,
        // hidden, or, for the map, left as it is.
        for(int i = 0; i<= MAX_FRAGMENT; i++){
            Fragment f = fm.findFragmentByTag(String.valueOf(i));
            if(f!=null) {
                if (i != whichFragment) {

                    if(i == CASE_DETAIL_PHOTO || i == CASE_PHOTO_METADATA || i== CASE_COMPASS){                             // Photo Detail, Photo Metadata and Compass are removed after being navigated away from
                        ft.remove(f);
                    }else{
                        // The condition reduces to i == CASE_MAP, so the map keeps its visibility
                        // whatever the target.
                        if( ((whichFragment == CASE_DETAIL_PHOTO || whichFragment == CASE_PHOTO_METADATA) && i == CASE_MAP) || i==CASE_MAP){
                        }else if(!f.isHidden()) {
                            ft.hide(f);

                        }
                    }
                }
            }
        }
        // Shown after the hides, within the same transaction.
        ft.show(nextFrag);




        // Example: with stack levels 0, 1, 2, an INDIRECT move to a level-1 screen pops the
        // level-2 entry and leaves 0, 1; entries at the same level stay.
        if(st.type() == ScreenTransition.Type.INDIRECT || st.type() == ScreenTransition.Type.LINK){
            while(mBackStack.size()>0){                                                                         //Remove all entries above the level of the newly shown fragment
                BackStackEntry b = mBackStack.peek();
                if(b.fragmentLevel()<=nextLevel){ //Allow other windows in the same level
                    break;
                }else{
                    mBackStack.pop();
                }
            }
        }

        // DIRECT pops every entry at or above the new level, then always pushes the target.
        // Example: with levels 0, 1, 2, a DIRECT move to level 1 pops both 2 and 1, leaving 0 plus
        // the new entry.
        if(st.type() == ScreenTransition.Type.DIRECT){

            while(!mBackStack.empty()){ //Reset
                BackStackEntry top = mBackStack.peek();
                if(nextLevel>top.fragmentLevel()){
                    break;
                }else{
                    mBackStack.pop();
                }
            }
            mBackStack.push(new BackStackEntry(whichFragment,nextLevel,detailType,st.target_id(),st.target_version()));

        }else if(st.type() == ScreenTransition.Type.BACK){
            // The top entry, the screen being left, is popped, so the entry read in the first step
            // becomes the top.
            if(mBackStack.size()>=2) {
                mBackStack.pop();
                BackStackEntry e = mBackStack.peek();
                if(nextFrag instanceof GoogleMapFragment){
                    // When returning to the map with a stored object id, the detail keys in SP are
                    // set before the map's loader restarts: that id, version 0, the entry's detail
                    // type or POINT when it has none, and last-version true.
                    if(e.object_id().isPresent()){
                        SP.getDef().edit()
                                .putLong("DETAIL_ID",e.object_id().get())
                                .putLong("DETAIL_VERSION",0)
                                .putInt("DETAIL_TYPE",e.detailType().isPresent()?e.detailType().get():DetailTypeEnum.POINT)
                                .putBoolean("DETAIL_ISLASTVERSION",true)
                                .apply();
                    }
                    ((GoogleMapFragment)nextFrag).restartLoader();
                }
            }
        }else if(disablePushBackStack(st) && !disableOrganizeBackStack(st)){
        }else if(disableOrganizeBackStack(st) || mBackStack.size() == 0 || allowMultiFragOnSameLevel(st) || mBackStack.isEmpty() || mBackStack.peek().whichFragment()!=((IfBaseFragment)nextFrag).fragmentNumber() && nextLevel>oldLevel){ //Increment backstack
            // The preceding empty branch leaves the stack untouched for RESTORE. This one pushes
            // for CAB, for LINK, on an empty stack, or when the top entry is a different fragment
            // and the new level is deeper; && binds tighter than ||, so those last two tests go
            // together. Example: INDIRECT from a level-1 tree to a level-2 user detail pushes,
            // while a move at equal level does not.
            Log.e("e", "showFragment adding to backstack oldLevel=" + oldLevel + " nextLevel=" + nextLevel);
            if(mActiveFragment!=null) { //Nothing is pushed while no fragment is active yet
                mBackStack.push(new BackStackEntry(whichFragment, nextLevel, detailType, st.target_id(), st.target_version()));
            }
        }

        //Commit
        ft.commitAllowingStateLoss();



        // A fragment added in this transaction usually has no view yet, because the commit runs
        // later, so its container background is set only when the view already exists.
        if(nextFrag.getView()!=null) {
            View parent = (View) (nextFrag.getView().getParent());
            if (parent != null && parent instanceof View) {
                parent.setBackground(new ColorDrawable(getResources().getColor(((IfBaseFragment) nextFrag).backgroundColor())));
            }
        }

        // Assigned only now, so the level comparison and stack logic above saw the previous
        // fragment; saveState then persists the updated stack on every switch.
        mActiveFragment = (IfBaseFragment) nextFrag;
        if(mActiveFragment.titleResourceId()!=0 && getSupportActionBar()!=null){
        }
        mActiveFragment.prepareActionBar();
        saveState();
        return mActiveFragment;
    }

    /**
     * CAB and BACK skip trimming; BACK has its own branch in showFragment, so in practice this
     * sends CAB straight to the push branch.
     */
    private boolean disableOrganizeBackStack(ScreenTransition st) {
        return  st.type() == ScreenTransition.Type.CAB || st.type() == ScreenTransition.Type.BACK;
    }
    /**
     * CAB and RESTORE are marked as non-pushing, but CAB also passes disableOrganizeBackStack and
     * so skips the no-change branch; only RESTORE ends up leaving the stack alone.
     */
    private boolean disablePushBackStack(ScreenTransition st) {
        return st.type() == ScreenTransition.Type.CAB || st.type() == ScreenTransition.Type.RESTORE;
    }
    /**
     * LINK lets an entry be pushed even at the same level as the current screen, after deeper
     * entries have been trimmed.
     */
    private boolean allowMultiFragOnSameLevel(ScreenTransition st) {
        return st.type() == ScreenTransition.Type.LINK;
    }


}
