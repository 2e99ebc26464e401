/*
 * Supplies the app's built-in music through one statically held instance. It offers a fixed
 * catalogue of downloadable tracks grouped into folders, and rotates through a short suggestion
 * list whose position is kept in the default shared preferences. It also keeps a most-recent-first
 * list of at most five items, which it saves to and restores from those preferences as JSON.
 * loadRecentItems must run before getRecentItems returns anything saved, and addMusicItemToRecent
 * changes only memory until storeRecentItems is called. Downloads of catalogue tracks go through
 * ThinDownloadManager, and an item's request id stays in a map while its download is queued or
 * running.
 */
package com.allevan.graava.utils.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.allevan.graava.Graava;
import com.allevan.graava.R;
import com.allevan.graava.uiModel.music.MusicFolder;
import com.allevan.graava.uiModel.music.MusicFromApp;
import com.allevan.graava.uiModel.music.MusicFromUser;
import com.allevan.graava.uiModel.music.MusicItem;
import com.allevan.graava.uiModel.music.MusicListItem;
import com.google.gson.Gson;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton for managing content of music items.
 */
public class MusicManager {
    public static final String FILE_FORMAT = "m4a";

    private static final String TAG = MusicManager.class.getSimpleName();
    /**
     * Read from a string resource when the class is initialised, so Graava.getAppContext() must
     * already return a context the first time this class is touched. Every catalogue and
     * suggestion URL is this value with a genre folder and file name appended.
     */
    private static final String CATALOGUE_URL = Graava.getAppContext().getString(R.string.music_catalogue_url);

    /**
     * Bounds both the in-memory recent list and the number of preference slots, whose keys end in
     * 0 to 4.
     */
    private static final int MAX_RECENT_ITEMS = 5;


    /**
     * Created by the first getInstance call and then reused, so all callers share the recent list,
     * the path map and the download state.
     */
    private static MusicManager sharedInstance;

    /**
     * Keyed by the item's path and filled only by mapMusicItem; a second item with the same path
     * replaces the first.
     */
    private HashMap<String, MusicItem> mItemsMap = new HashMap<String, MusicItem>();
    /**
     * Ordered most recent first. It is empty until loadRecentItems or addMusicItemToRecent fills
     * it.
     */
    private List<MusicListItem> mRecentItems = new ArrayList<MusicListItem>();
    /**
     * Maps each queued item to the id returned by the download manager. Presence of a key is what
     * marks an item as downloading, and lookups rely on the item's equals and hashCode.
     */
    private Map<MusicItem, Integer> mMusicDownloadMap = new HashMap<>();
    private ThinDownloadManager downloadManager;

    /**
     * Creates the instance lazily on first use and returns the same object afterwards.
     */
    public static MusicManager getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new MusicManager();
        }

        return sharedInstance;
    }

    /**
     * One download manager is shared by every download started through this instance.
     */
    private MusicManager() {
        this.downloadManager = new ThinDownloadManager();
    }

    /**
     * Get music suggestion
     *
     * @param context app context
     * @return one of preconfigured music items
     */
    public MusicFromApp getNextSuggestedMusic(Context context) {

        // The list is rebuilt on each call, but only its index is persisted, so reordering, adding
        // or removing entries changes which track a stored index points to. Each entry also
        // appears with the same arguments in a catalogue folder.
        List<MusicFromApp> possibleSuggestions = Arrays.asList(
                new MusicFromApp("Kelp Grooves", "Little Glass Men", "Little_Glass_Men_-_02_-_Kelp_Grooves", CATALOGUE_URL + "/Electronic/Little_Glass_Men_-_02_-_Kelp_Grooves.m4a", 214570L),
                new MusicFromApp("With A Whimper (Instrumental)", "Josh Woodward", "Josh_Woodward_-_16_-_With_a_Whimper_Instrumental_Version", CATALOGUE_URL + "/Pop/Josh_Woodward_-_16_-_With_a_Whimper_Instrumental_Version.m4a", 255452L),
                new MusicFromApp("Knock (Instrumental)", "Josh Woodward", "Josh_Woodward_-_04_-_Knock_Instrumental_Version", CATALOGUE_URL + "/Pop/Josh_Woodward_-_04_-_Knock_Instrumental_Version.m4a", 173898L),
                new MusicFromApp("Beyond Home (Orchestral Rock)", "Brandon Liew", "Brandon_Liew_-_02_-_Beyond_Home_Orchestral_Rock", CATALOGUE_URL + "/Soundtrack/Brandon_Liew_-_02_-_Beyond_Home_Orchestral_Rock.m4a", 210991L),
                new MusicFromApp("Smiling Cars", "David Szesztay", "David_Szesztay_-_Smiling_Cars", CATALOGUE_URL + "/Pop/David_Szesztay_-_Smiling_Cars.m4a", 67290L),
                new MusicFromApp("Jenny's Theme", "Jason Shaw", "Jason_Shaw_-_JENNYS_THEME", CATALOGUE_URL + "/Folk/Jason_Shaw_-_JENNYS_THEME.m4a", 45579L)
        );

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to -1 so that the first call on a fresh install yields index 0.
        int lastUsedSuggestion = prefs.getInt("LAST_USED_SUGGESTION_MUSIC", -1);

        lastUsedSuggestion++;
        // With six suggestions, a stored value of 5 becomes 6, and 6 % 6 = 0, so the rotation
        // starts again at the first track; a stored -1 becomes 0.
        lastUsedSuggestion = lastUsedSuggestion % possibleSuggestions.size(); //wrap around

        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // an immediate next call still advances from this index.
        prefs.edit().putInt("LAST_USED_SUGGESTION_MUSIC", lastUsedSuggestion).apply();

        return possibleSuggestions.get(lastUsedSuggestion);
    }

    /**
     * Get list of all MusicItems
     *
     * @param context app context
     * @return all available music items
     */
    public List<MusicListItem> getMusicListItems(Context context) {
        // Builds new folder and item objects on every call, so state set on items from an earlier
        // call, such as download progress, is not carried into this list. The lists come from
        // Arrays.asList and are fixed in size, so callers cannot add or remove entries. The last
        // entry is the no-music choice, placed after all genre folders.
        List<MusicListItem> musics = Arrays.asList(
                new MusicFolder(context.getString(R.string.music_folder_childrens), Arrays.<MusicListItem>asList(
                        new MusicFromApp("Cheese", "David Szesztay", "David_Szesztay_-_Cheese", CATALOGUE_URL + "/Childrens/David_Szesztay_-_Cheese.m4a", 31656L),
                        new MusicFromApp("Go Lili", "David Szesztay", "David_Szesztay_-_Go_Lili", CATALOGUE_URL + "/Childrens/David_Szesztay_-_Go_Lili.m4a", 31380L),
                        new MusicFromApp("Sweet Water", "David Szesztay", "David_Szesztay_-_Sweet_Water", CATALOGUE_URL + "/Childrens/David_Szesztay_-_Sweet_Water.m4a", 52334L),
                        new MusicFromApp("Welcome Home", "David Szesztay", "David_Szesztay_-_Welcome_Home", CATALOGUE_URL + "/Childrens/David_Szesztay_-_Welcome_Home.m4a", 30225L),
                        new MusicFromApp("Humming", "David Szesztay", "David_Szesztay_-_Humming", CATALOGUE_URL + "/Childrens/David_Szesztay_-_Humming.m4a", 47994L),
                        new MusicFromApp("Happy Go Lucky", "Scott Holmes", "Scott_Holmes_-_01_-_Happy_Go_Lucky", CATALOGUE_URL + "/Childrens/Scott_Holmes_-_01_-_Happy_Go_Lucky.m4a", 118570L),
                        new MusicFromApp("Childrens TV", "Scott Holmes", "Scott_Holmes_-_04_-_Childrens_TV", CATALOGUE_URL + "/Childrens/Scott_Holmes_-_04_-_Childrens_TV.m4a", 62016L)
                )),
                new MusicFolder(context.getString(R.string.music_folder_dance), Arrays.<MusicListItem>asList(
                        new MusicFromApp("BoomShaKaLaKa", "David Amber", "David_Amber_-_01_-_BoomShaKaLaKa", CATALOGUE_URL + "/Dance/David_Amber_-_01_-_BoomShaKaLaKa.m4a", 191713L),
                        new MusicFromApp("Set Me On Fire", "David Amber (feat Ashley Jana)", "David_Amber_-_02_-_Set_Me_On_Fire_feat_Ashley_Jana", CATALOGUE_URL + "/Dance/David_Amber_-_02_-_Set_Me_On_Fire_feat_Ashley_Jana.m4a", 202057L),
                        new MusicFromApp("Clayton Kershaw", "David Amber (feat Evan Coles)", "David_Amber_-_03_-_Clayton_Kershaw_feat_Evan_Coles", CATALOGUE_URL + "/Dance/David_Amber_-_03_-_Clayton_Kershaw_feat_Evan_Coles.m4a", 219768L),
                        new MusicFromApp("Here to Stay", "David Amber (feat Amanda Droste)", "David_Amber_-_04_-_Here_to_Stay_feat_Amanda_Droste", CATALOGUE_URL + "/Dance/David_Amber_-_04_-_Here_to_Stay_feat_Amanda_Droste.m4a", 205296L),
                        new MusicFromApp("Ride", "David Amber (feat Raymond Lee)", "David_Amber_-_05_-_Ride_feat_Raymond_Lee", CATALOGUE_URL + "/Dance/David_Amber_-_05_-_Ride_feat_Raymond_Lee.m4a", 190067L),
                        new MusicFromApp("Beautiful Liar", "David Amber (feat Ashley Jana)", "David_Amber_-_06_-_Beautiful_Liar_feat_Ashley_Jana", CATALOGUE_URL + "/Dance/David_Amber_-_06_-_Beautiful_Liar_feat_Ashley_Jana.m4a", 202057L),
                        new MusicFromApp("Memories Of Thailand (Beat Doctor's 'stuck in Britain' remix)", "Risey", "Risey_-_02_-_Memories_Of_Thailand_Beat_Doctors_stuck_in_Britain_remix", CATALOGUE_URL + "/Dance/Risey_-_02_-_Memories_Of_Thailand_Beat_Doctors_stuck_in_Britain_remix.m4a", 386216L)
                )),
                new MusicFolder(context.getString(R.string.music_folder_electronic), Arrays.<MusicListItem>asList(
                        new MusicFromApp("Lost In The Music", "D SMILEZ", "D_SMILEZ_-_04_-_Lost_In_The_Music", CATALOGUE_URL + "/Electronic/D_SMILEZ_-_04_-_Lost_In_The_Music.m4a", 416706L),
                        new MusicFromApp("Hit The Dance Floor", "D SMILEZ", "D_SMILEZ_-_03_-_Hit_The_Dance_Floor", CATALOGUE_URL + "/Electronic/D_SMILEZ_-_03_-_Hit_The_Dance_Floor.m4a", 328677L),
                        new MusicFromApp("Let You're Body Move", "D SMILEZ", "D_SMILEZ_-_05_-_Let_Youre_Body_Move", CATALOGUE_URL + "/Electronic/D_SMILEZ_-_05_-_Let_Youre_Body_Move.m4a", 300581L),
                        new MusicFromApp("Dope Magnets", "Dub Terminator", "Dub_Terminator_-_03_-_Dope_magnets", CATALOGUE_URL + "/Electronic/Dub_Terminator_-_03_-_Dope_magnets.m4a", 333857L),
                        new MusicFromApp("The Big House", "Jason Shaw", "Jason_Shaw_-_The_Big_House", CATALOGUE_URL + "/Electronic/Jason_Shaw_-_The_Big_House.m4a", 188473L),
                        new MusicFromApp("Super Bubbly", "Jesse Spillane", "Jesse_Spillane_-_01_-_Super_Bubbly", CATALOGUE_URL + "/Electronic/Jesse_Spillane_-_01_-_Super_Bubbly.m4a", 142874L),
                        new MusicFromApp("Kelp Grooves", "Little Glass Men", "Little_Glass_Men_-_02_-_Kelp_Grooves", CATALOGUE_URL + "/Electronic/Little_Glass_Men_-_02_-_Kelp_Grooves.m4a", 214570L),
                        new MusicFromApp("Running Free", "Michett feat Kalipluche", "Michett_featuring_Kalipluche_-_Running_Free", CATALOGUE_URL + "/Electronic/Michett_featuring_Kalipluche_-_Running_Free.m4a", 196235L),
                        new MusicFromApp("Electric Donkey Muscles", "RoccoW", "RoccoW_-_Electric_Donkey_Muscles", CATALOGUE_URL + "/Electronic/RoccoW_-_Electric_Donkey_Muscles.m4a", 180114L),
                        new MusicFromApp("Organanometron (140811 Mix)", "SpinningMerkaba", "spinningmerkaba_-_07_-_Organanometron_140811_Mix", CATALOGUE_URL + "/Electronic/spinningmerkaba_-_07_-_Organanometron_140811_Mix.m4a", 242138L)
                )),
                new MusicFolder(context.getString(R.string.music_folder_hiphop), Arrays.<MusicListItem>asList(
                        new MusicFromApp("1.26 beat1", "BOPD", "BOPD_-_126_beat1", CATALOGUE_URL + "/Hip-Hop/BOPD_-_126_beat1.m4a", 234998L),
                        new MusicFromApp("Ain't No Thing", "BOPD", "BOPD_-_aint_no_thing", CATALOGUE_URL + "/Hip-Hop/BOPD_-_aint_no_thing.m4a", 214021L),
                        new MusicFromApp("Covered In Oil", "Broke For Free", "Broke_For_Free_-_10_-_Covered_In_Oil", CATALOGUE_URL + "/Hip-Hop/Broke_For_Free_-_10_-_Covered_In_Oil.m4a", 255493L),
                        new MusicFromApp("Warm Up Suit", "Broke For Free", "Broke_For_Free_-_01_-_Warm_Up_Suit", CATALOGUE_URL + "/Hip-Hop/Broke_For_Free_-_01_-_Warm_Up_Suit.m4a", 253909L),
                        new MusicFromApp("Calm The F*ck Down", "Broke For Free", "Broke_For_Free_-_02_-_Calm_The_Fuck_Down", CATALOGUE_URL + "/Hip-Hop/Broke_For_Free_-_02_-_Calm_The_Fuck_Down.m4a", 275387L),
                        new MusicFromApp("Bring Me The Night", "Broke For Free", "Broke_For_Free_-_03_-_Bring_Me_The_Night", CATALOGUE_URL + "/Hip-Hop/Broke_For_Free_-_03_-_Bring_Me_The_Night.m4a", 238375L),
                        new MusicFromApp("good kids - bad kids", "DJ BrownBum", "DJ_BrownBum_-_good_kids_-_bad_kids", CATALOGUE_URL + "/Hip-Hop/DJ_BrownBum_-_good_kids_-_bad_kids.m4a", 204311L)
                )),
                new MusicFolder(context.getString(R.string.music_folder_pop), Arrays.<MusicListItem>asList(
                        new MusicFromApp("Fire Ahead", "Jahzzar", "Jahzzar_-_07_-_Fire_Ahead", CATALOGUE_URL + "/Pop/Jahzzar_-_07_-_Fire_Ahead.m4a", 271464L),
                        new MusicFromApp("Knock (Instrumental)", "Josh Woodward", "Josh_Woodward_-_04_-_Knock_Instrumental_Version", CATALOGUE_URL + "/Pop/Josh_Woodward_-_04_-_Knock_Instrumental_Version.m4a", 173898L),
                        new MusicFromApp("With A Whimper (Instrumental)", "Josh Woodward", "Josh_Woodward_-_16_-_With_a_Whimper_Instrumental_Version", CATALOGUE_URL + "/Pop/Josh_Woodward_-_16_-_With_a_Whimper_Instrumental_Version.m4a", 255452L),
                        new MusicFromApp("Show Me (Instrumental)", "Josh Woodward", "Josh_Woodward_-_28_-_Show_Me_Instrumental_Version", CATALOGUE_URL + "/Pop/Josh_Woodward_-_28_-_Show_Me_Instrumental_Version.m4a", 186385L),
                        new MusicFromApp("After the Flames (Instrumental Version)", "Josh Woodward", "Josh_Woodward_-_06_-_After_the_Flames_Instrumental_Version", CATALOGUE_URL + "/Pop/Josh_Woodward_-_06_-_After_the_Flames_Instrumental_Version.m4a", 193699L),
                        new MusicFromApp("Princess (Instrumental Version)", "Josh Woodward", "Josh_Woodward_-_24_-_Princess_Instrumental_Version", CATALOGUE_URL + "/Pop/Josh_Woodward_-_24_-_Princess_Instrumental_Version.m4a", 194860L),
                        new MusicFromApp("Barricade", "Scott Holmes", "Scott_Holmes_-_Barricade", CATALOGUE_URL + "/Pop/Scott_Holmes_-_Barricade.m4a", 66560L),
                        new MusicFromApp("Inspiring Corporate", "Scott Holmes", "Scott_Holmes_-_Inspiring_Corporate", CATALOGUE_URL + "/Pop/Scott_Holmes_-_Inspiring_Corporate.m4a", 149055L),
                        new MusicFromApp("Summer Fun", "Scott Holmes", "Scott_Holmes_-_01_-_Summer_Fun", CATALOGUE_URL + "/Pop/Scott_Holmes_-_01_-_Summer_Fun.m4a", 135255L),
                        new MusicFromApp("When I'm with you", "Scott Holmes", "Scott_Holmes_-_06_-_When_Im_with_you", CATALOGUE_URL + "/Pop/Scott_Holmes_-_06_-_When_Im_with_you.m4a", 198529L),
                        new MusicFromApp("Smiling Cars", "David Szesztay", "David_Szesztay_-_Smiling_Cars", CATALOGUE_URL + "/Pop/David_Szesztay_-_Smiling_Cars.m4a", 67290L),
                        new MusicFromApp("Take Care", "David Szesztay", "David_Szesztay_-_Take_Care", CATALOGUE_URL + "/Pop/David_Szesztay_-_Take_Care.m4a", 49202L)
                )),
                new MusicFolder(context.getString(R.string.music_folder_rock), Arrays.<MusicListItem>asList(
                        new MusicFromApp("Roads That Burned Our Boots", "Jahzzar", "Jahzzar_-_01_-_Roads_that_burned_our_boots", CATALOGUE_URL + "/Rock/Jahzzar_-_01_-_Roads_that_burned_our_boots.m4a", 189701L),
                        new MusicFromApp("Magic Mountain", "Jahzzar", "Jahzzar_-_04_-_Magic_Mountain", CATALOGUE_URL + "/Rock/Jahzzar_-_04_-_Magic_Mountain.m4a", 345287L),
                        new MusicFromApp("Through You", "Lamprey", "Lamprey_-_04_-_Through_You", CATALOGUE_URL + "/Rock/Lamprey_-_04_-_Through_You.m4a", 201090L),
                        new MusicFromApp("The Friendly Monster Shop", "The Zombie Dandies", "The_Zombie_Dandies_-_The_Friendly_Monster_Shop", CATALOGUE_URL + "/Rock/The_Zombie_Dandies_-_The_Friendly_Monster_Shop.m4a", 174200L),
                        new MusicFromApp("Comfort To You", "Cullah", "Cullah_-_02_-_Comfort_To_You", CATALOGUE_URL + "/Rock/Cullah_-_02_-_Comfort_To_You.m4a", 300372L),
                        new MusicFromApp("Yes Ma'am", "Cullah", "Cullah_-_04_-_Yes_Maam", CATALOGUE_URL + "/Rock/Cullah_-_04_-_Yes_Maam.m4a", 215340L),
                        new MusicFromApp("Night Without Sleep (Instrumental)", "David Mumford", "David_Mumford_-_17_-_Night_Without_Sleep_Instrumental", CATALOGUE_URL + "/Rock/David_Mumford_-_17_-_Night_Without_Sleep_Instrumental.m4a", 300813L)
                )),
                new MusicFolder(context.getString(R.string.music_folder_soundtrack), Arrays.<MusicListItem>asList(
                        new MusicFromApp("There Could Be a Way (Hip Hop Rock)", "Brandon Liew", "Brandon_Liew_-_01_-_There_Could_Be_a_Way_Hip_Hop_Rock", CATALOGUE_URL + "/Soundtrack/Brandon_Liew_-_01_-_There_Could_Be_a_Way_Hip_Hop_Rock.m4a", 185704L),
                        new MusicFromApp("Beyond Home (Orchestral Rock)", "Brandon Liew", "Brandon_Liew_-_02_-_Beyond_Home_Orchestral_Rock", CATALOGUE_URL + "/Soundtrack/Brandon_Liew_-_02_-_Beyond_Home_Orchestral_Rock.m4a", 210991L),
                        new MusicFromApp("Fight (Action)", "Brandon Liew", "Brandon_Liew_-_03_-_Fight_Action", CATALOGUE_URL + "/Soundtrack/Brandon_Liew_-_03_-_Fight_Action.m4a", 109035L),
                        new MusicFromApp("Nostalgia (Drama/Romance)", "Brandon Liew", "Brandon_Liew_-_05_-_Nostalgia_Drama__Romance", CATALOGUE_URL + "/Soundtrack/Brandon_Liew_-_05_-_Nostalgia_Drama__Romance.m4a", 43128L),
                        new MusicFromApp("Island Theme (Mallets)", "Brandon Liew", "Brandon_Liew_-_06_-_Island_Theme_Mallets", CATALOGUE_URL + "/Soundtrack/Brandon_Liew_-_06_-_Island_Theme_Mallets.m4a", 203546L),
                        new MusicFromApp("Into the Storm (Orchestral/Epic)", "Brandon Liew", "Brandon_Liew_-_07_-_Into_the_Storm_Orchestral__Epic", CATALOGUE_URL + "/Soundtrack/Brandon_Liew_-_07_-_Into_the_Storm_Orchestral__Epic.m4a", 78811L),
                        new MusicFromApp("Phase IV", "lo-fi is sci-fi", "lo-fi_is_sci-fi_-_10_-_Phase_IV", CATALOGUE_URL + "/Soundtrack/lo-fi_is_sci-fi_-_10_-_Phase_IV.m4a", 233893L),
                        new MusicFromApp("Subdivision of the Masses", "Philipp Weigl", "Philipp_Weigl_-_01_-_Subdivision_of_the_Masses", CATALOGUE_URL + "/Soundtrack/Philipp_Weigl_-_01_-_Subdivision_of_the_Masses.m4a", 255534L)
                )),
                new MusicFolder(context.getString(R.string.music_folder_folk), Arrays.<MusicListItem>asList(
                        new MusicFromApp("Crime Story", "David Szesztay", "David_Szesztay_-_Crime_Story", CATALOGUE_URL + "/Folk/David_Szesztay_-_Crime_Story.m4a", 61740L),
                        new MusicFromApp("Joyful Meeting", "David Szesztay", "David_Szesztay_-_Joyful_Meeting", CATALOGUE_URL + "/Folk/David_Szesztay_-_Joyful_Meeting.m4a", 150650L),
                        new MusicFromApp("One More Round", "David Szesztay", "David_Szesztay_-_One_More_Round", CATALOGUE_URL + "/Folk/David_Szesztay_-_One_More_Round.m4a", 117956L),
                        new MusicFromApp("Please Listen Carefully", "Jahzzar", "Jahzzar_-_01_-_Please_Listen_Carefully", CATALOGUE_URL + "/Folk/Jahzzar_-_01_-_Please_Listen_Carefully.m4a", 130959L),
                        new MusicFromApp("Acoustic Blues", "Jason Shaw", "Jason_Shaw_-_ACOUSTIC_BLUES", CATALOGUE_URL + "/Folk/Jason_Shaw_-_ACOUSTIC_BLUES.m4a", 152925L),
                        new MusicFromApp("Jenny's Theme", "Jason Shaw", "Jason_Shaw_-_JENNYS_THEME", CATALOGUE_URL + "/Folk/Jason_Shaw_-_JENNYS_THEME.m4a", 45579L),
                        new MusicFromApp("Serenity", "Jason Shaw", "Jason_Shaw_-_SERENITY", CATALOGUE_URL + "/Folk/Jason_Shaw_-_SERENITY.m4a", 110200L),
                        new MusicFromApp("Sidewalk", "Jason Shaw", "Jason_Shaw_-_SIDEWALK", CATALOGUE_URL + "/Folk/Jason_Shaw_-_SIDEWALK.m4a", 146586L)
                )),
                MusicFromApp.NoMusicItem
        );

        return musics;
    }

    /**
     * Gets recent music items
     * NOTE: always call loadRecentItems first !
     *
     * @return recent music items
     */
    public List<MusicListItem> getRecentItems() {
        // Returns the live list rather than a copy, so a caller's changes alter the manager's
        // state directly.
        return mRecentItems;
    }

    /**
     * Moves the item to the front without duplicating it and drops the oldest entry past the
     * limit. For example, [A,B,C,D,E] plus C gives [C,A,B,D,E] with nothing trimmed, while
     * [A,B,C,D,E] plus F gives [F,A,B,C,D] after E is dropped. Nothing is persisted here.
     */
    public void addMusicItemToRecent(MusicItem musicItem) {
        mRecentItems.remove(musicItem);
        mRecentItems.add(0, musicItem);

        if (mRecentItems.size() > MAX_RECENT_ITEMS) {
            mRecentItems.remove(mRecentItems.size() - 1);
        }
    }




    /**
     * Writes every slot from 0 to 4. Slots past the current list size are overwritten with an
     * empty string, so entries left over from a longer earlier list cannot reappear on the next
     * load.
     */
    public void storeRecentItems(Context context) {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        Gson gson = new Gson();

        for (int i = 0; i < MAX_RECENT_ITEMS; i++) {
            if (i < mRecentItems.size()) {
                // Serialises with the runtime class rather than the list's element type, so the
                // fields of MusicFromApp or MusicFromUser are included. The JSON carries no type
                // marker, which is why loading has to guess the class.
                String musicItemJson = gson.toJson(mRecentItems.get(i), mRecentItems.get(i).getClass());

                // The slot index follows the list position, so loading restores the same order.
                prefsEditor.putString("SHARED_PREFERENCE_RECENT_MUSIC" + i, musicItemJson);
            } else { //clear preference
                prefsEditor.putString("SHARED_PREFERENCE_RECENT_MUSIC" + i, "");
            }

        }

        // One apply commits all five slots together.
        prefsEditor.apply();
    }

    /**
     * Replaces the in-memory list with what the five preference slots hold, in slot order.
     */
    public void loadRecentItems(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Gson gson = new Gson();

        // Cleared first so that repeated loads do not duplicate entries; any additions that were
        // never stored are discarded.
        mRecentItems.clear();
        for (int i = 0; i < MAX_RECENT_ITEMS; i++) {
            // A missing key and a cleared slot both give an empty string, which Gson turns into
            // null, so the slot is then skipped.
            String musicItemJson = prefs.getString("SHARED_PREFERENCE_RECENT_MUSIC" + i, "");

            // try to load as MusicFromApp
            MusicFromApp musicItem = gson.fromJson(musicItemJson, MusicFromApp.class);

            // MusicFromApp is tried first, and isValid decides whether the JSON really belongs to
            // that class. If isValid accepted JSON written from a MusicFromUser, that item would
            // come back with the wrong class.
            if (musicItem != null && musicItem.isValid()) {
                mRecentItems.add(musicItem);
            } else {
                // try to load as MusicFromUser
                MusicFromUser musicItemFromUser = gson.fromJson(musicItemJson, MusicFromUser.class);

                if (musicItemFromUser != null && musicItemFromUser.isValid()) {
                    mRecentItems.add(musicItemFromUser);
                } else {
                    // A slot that fits neither class is skipped, so the loaded list can be shorter
                    // than five and later entries move up to close the gap.
                    Log.d(TAG, "Could not load recent music item from shared preferences: " + musicItemJson);
                }
            }
        }
    }

    /**
     * A null item is ignored. The list is reloaded before the removal so that the change applies
     * to the saved state, which also drops any unsaved in-memory changes. It is then written
     * straight back.
     */
    public void removeFromRecentItems(MusicItem musicItem, Context context) {
        if (musicItem != null) {
            // reload recent items from preferences first
            loadRecentItems(context);
            mRecentItems.remove(musicItem);
            storeRecentItems(context);

            // if this is a downloaded track, remove local item as well
            if (musicItem instanceof MusicFromApp) {
                deleteLocalItemAsync((MusicFromApp) musicItem);
            }
        }
    }

    /**
     * Deletes the file off the calling thread through AsyncTask's executor. The result of delete
     * is ignored, so a file that is already gone causes no error.
     */
    private void deleteLocalItemAsync(final MusicFromApp musicItem) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                File musicItemFile = new File(musicItem.getPath());
                musicItemFile.delete();
            }
        });
    }

    /**
     * Synchronised with stopDownload so that the check of the download map and the update to it
     * happen together for callers of these two methods.
     */
    public synchronized void startDownload(final MusicFromApp musicItem) {
        // only queue music item if it is not already downloading
        if (!mMusicDownloadMap.containsKey(musicItem)) {
            // Without a network the failure is reported straight away and nothing is recorded in
            // the map, so a later call can try again.
            if (!Graava.isNetworkAvailable()) {
                Toast.makeText(Graava.getAppContext(), R.string.error_no_internet_connection, Toast.LENGTH_SHORT).show();

                if (musicItem.getDownloadListener() != null) {
                    musicItem.getDownloadListener().onDownloadFinished(false);
                }
            } else {
                File file = new File(musicItem.getPath());
                // Creates any missing parent folders so the download manager can write to the
                // destination path.
                file.getParentFile().mkdirs();

                // The flag is set before queueing, so the UI can show the item as downloading
                // until a completion or failure callback clears it.
                musicItem.setDownloading(true);

                // The request streams the track's URL into the item's local path, using the
                // library's default retry policy and high priority.
                DownloadRequest downloadRequest = new DownloadRequest(Uri.parse(musicItem.getUrl()))
                        .setRetryPolicy(new DefaultRetryPolicy())
                        .setDestinationURI(Uri.fromFile(file))
                        .setPriority(DownloadRequest.Priority.HIGH)
                        .setStatusListener(new DownloadStatusListenerV1() {
                            @Override
                            public void onDownloadComplete(DownloadRequest downloadRequest) {
                                // Clears the flag, reports success, and removes the map entry so
                                // that the item can be downloaded again later.
                                musicItem.setDownloading(false);

                                if (musicItem.getDownloadListener() != null) {
                                    musicItem.getDownloadListener().onDownloadFinished(true);
                                }

                                mMusicDownloadMap.remove(musicItem);
                            }

                            @Override
                            public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                                // Failure runs the same cleanup as completion, but reports false
                                // to the listener.
                                musicItem.setDownloading(false);

                                if (musicItem.getDownloadListener() != null) {
                                    musicItem.getDownloadListener().onDownloadFinished(false);
                                }

                                mMusicDownloadMap.remove(musicItem);

                                // Error code 1008 ends silently; any other code shows the combined
                                // title and message as a short toast.
                                switch (errorCode) {
                                    case 1008:
                                        break;
                                    default:
                                        String errorMessageText = Graava.getAppContext().getString(R.string.error_downloading_music_title) + "\n" + Graava.getAppContext().getString(R.string.error_downloading_music_message);
                                        Toast.makeText(Graava.getAppContext(), errorMessageText, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
                                // The percentage goes to the listener and is also stored on the
                                // item itself.
                                if (musicItem.getDownloadListener() != null) {
                                    musicItem.getDownloadListener().onDownloadProgress(progress);
                                }

                                musicItem.setDownloadProgress(progress);
                            }
                        });

                // The id returned by the manager is kept so that stopDownload can cancel this
                // exact request.
                int downloadId = downloadManager.add(downloadRequest);
                mMusicDownloadMap.put(musicItem, downloadId);

                // Logs an analytics event named MusicDownload, with the track's file name as its
                // parameter.
                Map<String, String> articleParams = new HashMap<String, String>();
                articleParams.put("Name", musicItem.getFileName());

                FlurryAgent.logEvent("MusicDownload", articleParams);
            }
        }
    }

    /**
     * Does nothing for an item that is not in the map. Otherwise it cancels the request by its
     * stored id, forgets it, and reports false to the listener, so a later startDownload can queue
     * the item again.
     */
    public synchronized void stopDownload(final MusicFromApp musicItem) {
        if (mMusicDownloadMap.containsKey(musicItem)) {
            downloadManager.cancel(mMusicDownloadMap.get(musicItem));

            mMusicDownloadMap.remove(musicItem);

            if (musicItem.getDownloadListener() != null) {
                musicItem.getDownloadListener().onDownloadFinished(false);
            }
        }
    }

    /**
     * Makes the item findable by its path through getItemByPath; mapping another item with the
     * same path replaces the earlier one.
     */
    public void mapMusicItem(MusicItem item) {
        mItemsMap.put(item.getPath(), item);
    }

    public MusicItem getItemByPath(String itemPath) {
        // Returns null for a path that was never mapped.
        return mItemsMap.containsKey(itemPath) ? mItemsMap.get(itemPath) : null;
    }
}
