/*
 * Base activity that holds the shared state of a GPS tracking screen: user settings with their
 * defaults, live sensor and altitude readings, pager page configuration, server host choices and
 * references to views. The constructor fills in the defaults once. It relies on instance field
 * initializers, which run before the constructor body, for values it reads, such as the page title
 * strings. A few final helpers derive values from this state: they choose between barometric,
 * corrected and raw altitude sources, and they map a pager position onto an enabled page.
 * Everything that touches the screen, sensors, sound or storage is declared abstract and left to a
 * concrete subclass.
 */
package com.cyratia.stracks;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cyratia.share.chart.BarChartView;
import com.cyratia.share.chart.LineChartView;
import com.cyratia.widgets.DataView;
import com.cyratia.widgets.MyScrollView;
import com.cyratia.widgets.MyViewPager;

import account.AccountSession;
import data.DataRecord;
import data.DataStore;
import display.DisplayPanel;
import export.TrackExporter;
import history.HistoryEntry;
import sensor.SensorConnector;
import sensor.SensorDevice;
import sensor.SensorMonitor;
import storage.TrackStore;
import ui.ColorScheme;
import ui.InfoPanel;
import ui.PageAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * Being abstract, this class is only instantiated through a subclass. Most fields are
 * package-private, so subclasses and classes in the same package read and write them directly
 * rather than through accessors.
 */
public abstract class sTracksRoot extends FragmentActivity {
    /**
     * These are parallel host lists, and the per-instance host fields further down each start from
     * element 0. fallbackServerHosts has one entry fewer than the others, so an index that is
     * valid for the other lists can run past its end.
     */
    public static final String[] serverHosts = new String[]{"main.service.example", "mirror-a.service.example", "mirror-b.service.example", "mirror-c.service.example"};
    public static final String[] secureServerHosts = new String[]{"main.service.example", "mirror-a.service.example", "mirror-b.service.example", "mirror-c.service.example"};
    public static final String[] fallbackServerHosts = new String[]{"mirror-a.service.example", "mirror-b.service.example", "mirror-c.service.example"};
    /**
     * Entries here carry a scheme prefix, while serverHosts holds bare names, so the two lists are
     * not interchangeable even at the same index.
     */
    public static final String[] serverUrls = new String[]{"http://www.service.example", "http://mirror-a.service.example", "http://mirror-b.service.example", "http://mirror-c.service.example"};
    /**
     * Every entry carries an "xs:" prefix before the host name, unlike the other host lists.
     */
    public static final String[] tileServerHosts = new String[]{"xs:elevation.service.example", "xs:mirror-c.service.example", "xs:mirror-a.service.example", "xs:mirror-b.service.example"};
    // Color pairs used for the page color schemes
    static final int[] BLUE_COLORS = new int[]{-16435888, -16435888};
    /**
     * Like BLUE_COLORS above, each pair repeats one Android color int. The constructor stores
     * these arrays in colorSchemes in declaration order, from BLUE at index 0 to BLACK at index 9.
     */
    static final int[] NAVY_COLORS = new int[]{-16707029, -16707029};
    static final int[] TEAL_COLORS = new int[]{-16498624, -16498624};
    static final int[] CYAN_COLORS = new int[]{-16701657, -16701657};
    static final int[] RED_COLORS = new int[]{-10481616, -10481616};
    static final int[] PURPLE_COLORS = new int[]{-12581088, -12581088};
    static final int[] LIGHT_GRAY_COLORS = new int[]{-2039584, -2039584};
    static final int[] GRAY_COLORS = new int[]{-12763834, -12763834};
    static final int[] DARK_GRAY_COLORS = new int[]{-14013904, -14013904};
    static final int[] BLACK_COLORS = new int[]{-16777216, -16777216};
    /**
     * These flags are static, so they are shared by every instance in the process and keep their
     * values when an activity instance is recreated. All three start false.
     */
    public static boolean serviceRunning = false;
    public static boolean recordingActive = false;
    public static boolean screenLocked = false;
    String startText;
    String stopText;
    /**
     * Holds the concrete activity type and is returned by getMainActivity. The constructor never
     * sets it, so it stays null until assigned elsewhere.
     */
    sTracksActivity mainActivity;
    TextView altitudeChartTitle;
    File pointsFile;
    Location lastLocation;
    String pauseText;
    String resumeText;
    Handler handler;
    LineChartView altitudeChart;
    File courseDataFile;
    Location startLocation;
    String resetText;
    String saveText;
    TextView speedChartTitle;
    File routeDataFile;
    Location previousLocation;
    String deleteText;
    String cancelText;
    LocationManager locationManager;
    LineChartView speedChart;
    File waypointDataFile;
    Location homeLocation;
    SensorEventListener sensorListener;
    String okText;
    String yesText;
    BroadcastReceiver broadcastReceiver;
    TextView heartRateChartTitle;
    File historyFile;
    Location targetLocation;
    String dataPageTitle = "Data";
    String noText;
    LineChartView heartRateChart;
    File tempFile;
    String settingsText;
    String helpText;
    TextView powerChartTitle;
    BufferedWriter logWriter;
    String aboutText;
    String exitText;
    LineChartView powerChart;
    TrackExporter trackExporter;
    String backText;
    String nextText;
    String previousText;
    LineChartView cadenceChart;
    TrackStore trackStore;
    String closeText;
    String openText;
    String editText;
    TextView cadenceChartTitle;
    String shareText;
    String uploadText;
    String downloadText;
    MyScrollView scrollView;
    String syncText;
    String refreshText;
    String statisticsPageTitle = "Statistics";
    String searchText;
    String selectText;
    String lapsPageTitle = "Laps";
    SensorMonitor sensorMonitor;
    String confirmText;
    String mapPageTitle = "Map";
    String applyText;
    DisplayPanel displayPanel;
    int heartRate;
    SensorConnector sensorConnector;
    String distanceText;
    String durationText;
    String speedText;
    TextView statusView;
    float heartRateAverage;
    String avgSpeedText;
    String maxSpeedText;
    String paceText;
    TextView infoView;
    float cadence;
    double slope;
    String altitudeText;
    String ascentText;
    String descentText;
    LinearLayout buttonBar;
    ImageView headerImage;
    float cadenceAverage;
    double maxSlope;
    String slopeText;
    String heartRateText;
    String avgHeartRateText;
    Button leftButton;
    MyViewPager viewPager;
    String trackId;
    int power;
    String maxHeartRateText;
    String cadenceText;
    String powerText;
    Button middleButton;
    LinearLayout pagerContainer;
    TextView dialogTitleView;
    float powerAverage;
    String avgPowerText;
    String maxPowerText;
    String caloriesText;
    SensorManager sensorManager;
    Button rightButton;
    PageAdapter pageAdapter;
    TextView dialogMessageView;
    double verticalSpeed;
    String temperatureText;
    String timeText;
    String dateText;
    Sensor pressureSensor;
    ImageView gpsIcon;
    View overlayView;
    TextView dialogInfoView;
    int peakHeartRate;
    double maxVerticalSpeed;
    String clockText;
    String lapText;
    String lapsText;
    ImageView batteryIcon;
    InfoPanel topPanel;
    Button confirmButton;
    String newLapText;
    String compassPageTitle = "Compass";
    String trackText;
    ProgressBar progressBar;
    InfoPanel bottomPanel;
    Button cancelButton;
    String courseId;
    int lapCount;
    String tracksText;
    String courseText;
    String coursesText;
    Sensor magneticSensor;
    TextView gpsStatusView;
    TextView panelTitleView;
    DataStore dataStore;
    int currentLap;
    String routeText;
    String altitudePageTitle = "Altitude";
    String waypointText;
    PowerManager.WakeLock wakeLock;
    float textScale;
    int lapHeartRate;
    String mapText;
    String satellitesText;
    String accuracyText;
    BluetoothAdapter bluetoothAdapter;
    String fontName;
    int lapCadence;
    String gpsSignalText;
    String gpsLostText;
    String gpsFoundText;
    LayoutInflater layoutInflater;
    String themeName;
    String routeId;
    int lapPower;
    String bearingText;
    String latitudeText;
    String longitudeText;
    String routeFile;
    boolean barometerCalibrated;
    long startTimestamp;
    String sensorText;
    String sensorsText;
    String bluetoothText;
    LinearLayout mainLayout;
    boolean altitudeCalibrated;
    long stopTimestamp;
    double calories;
    String batteryText;
    String pressureText;
    String profileText;
    View contentView;
    long pauseTimestamp;
    double energy;
    String weightText;
    String heightText;
    String ageText;
    Button menuButton;
    View titleView;
    File tracksDir;
    long movingTime;
    String genderText;
    String userText;
    String passwordText;
    Button lapButton;
    LinearLayout headerLayout;
    File coursesDir;
    String waypointId;
    long pausedTime;
    String serverText;
    String connectionText;
    String connectedText;
    Button lockButton;
    String waypointFile;
    boolean autoLap;
    long lapStartTime;
    String disconnectedText;
    String errorText;
    String warningText;
    ImageButton startButton;
    ImageView sensorIcon;
    File routesDir;
    String speechText;
    String infoText;
    String loadingText;
    String waitingText;
    ImageButton stopButton;
    ImageView bluetoothIcon;
    File waypointsDir;
    String lastSpeech;
    double avgSpeed;
    String recordingText;
    String pausedText;
    String stoppedText;
    ImageButton pauseButton;
    ImageView heartRateIcon;
    File mapsDir;
    int speechCount;
    double avgHeartRate;
    String finishedText;
    String summaryText;
    String totalText;
    ImageButton mapButton;
    ImageView powerIcon;
    File tilesDir;
    int speechQueue;
    long lastFixTime;
    double avgPower;
    String averageText;
    String minimumText;
    String maximumText;
    ImageButton zoomInButton;
    ImageView lockIcon;
    File logDir;
    float speechVolume;
    double latitude;
    String currentText;
    String chartPageTitle = "Chart";
    String sportText;
    ImageButton zoomOutButton;
    TextView messageView;
    File backupDir;
    DataRecord dataRecord;
    long lastSpeechTime;
    double longitude;
    String bikeText;
    String runText;
    String hikeText;
    ImageButton layerButton;
    ProgressBar loadingProgress;
    File exportDir;
    long speechInterval;
    double distance;
    String skiText;
    String lockText;
    String unlockText;
    ImageButton centerButton;
    RelativeLayout rootLayout;
    File importDir;
    int speechIndex;
    double lapDistance;
    String screenText;
    String displayText;
    ImageButton settingsButton;
    LinearLayout chartLayout;
    File soundsDir;
    double tripDistance;
    String volumeText;
    String soundText;
    ImageButton menuImageButton;
    LinearLayout lapLayout;
    File settingsFile;
    String voiceText;
    String languageText;
    int buttonCount;
    LinearLayout summaryLayout;
    File profileFile;
    SensorDevice sensorDevice;
    String unitsText;
    String metricText;
    LinearLayout sensorLayout;
    File sensorsFile;
    String imperialText;
    String zoomText;
    boolean buttonsVisible;
    LinearLayout statusLayout;
    File pagesFile;
    String layerText;
    String overlayText;
    File colorsFile;
    double speed;
    String importText;
    String exportText;
    BarChartView lapBarChart;
    File outputFile;
    double maxSpeed;
    String fileText;
    String folderText;
    BarChartView zoneBarChart;
    File logFile;
    String databaseText;
    String backupText;
    TextView lapChartTitle;
    File errorFile;
    String restoreText;
    String updateText;
    TextView zoneChartTitle;
    File summaryFile;
    String versionText;
    String feedbackText;
    TextView summaryTitle;
    File lapsFile;
    Location currentLocation;
    /**
     * Each current host starts at element 0 of its static list, in step with serverIndex = 0
     * below.
     */
    String serverHost = sTracksRoot.serverHosts[0];
    String serverUrl = sTracksRoot.serverUrls[0];
    String tileServerHost = sTracksRoot.tileServerHosts[0];
    String secureServerHost = sTracksRoot.secureServerHosts[0];
    String fallbackServerHost = sTracksRoot.fallbackServerHosts[0];
    int serverTimeout = 10000;
    boolean serverConnected = false;
    int serverIndex = 0;
    boolean uploadPending = false;
    String serverResponse = "";
    String serverStatus = "...";
    long lastServerContact = 0L;
    long serverInterval = 10000L;
    /**
     * There are 75 name slots, all null at construction, and no code in this class writes them.
     */
    String[] fieldNames = new String[75];
    // Field types and fields of each page (9 pages, up to 12 fields)
    int[][] pageFieldTypes = new int[9][12];
    /**
     * Mirrors pageFieldTypes cell for cell. Both start with every cell empty, as 0 and null
     * respectively.
     */
    DataField[][] pageFields = new DataField[9][12];
    /**
     * Holds one count per page, nine entries to match the nine rows of the two arrays above.
     */
    int[] pageFieldCounts = {2, 3, 4, 5, 9, 11, 12, 13, 16};
    /**
     * Has 17 slots. Every value in defaultButtonActions lies between 0 and 16, so each one fits
     * this array as an index.
     */
    String[] actionNames = new String[17];
    /**
     * Lists eleven button inputs. defaultButtonActions and buttonActions run parallel to it by
     * position, so "Left (short)" pairs with action 1 and "Page (double)" pairs with action 12.
     */
    String[] buttonNames = {"Left (short)", "Middle (short)", "Right (short)", "Left (long)", "Middle (long)", "Right (long)",
            "Title (click)", "Title (long)", "Volume +", "Volume -", "Page (double)"};
    int[] defaultButtonActions = new int[]{1, 2, 0, 5, 10, 13, 16, 9, 16, 16, 12};
    /**
     * The clone gives buttonActions its own array, so remapping a button leaves
     * defaultButtonActions unchanged.
     */
    int[] buttonActions = defaultButtonActions.clone();
    String accountName = "";
    String accountPassword = "";
    String deviceName = "";
    /**
     * languageSetting and language both start as "English", but getLanguage returns only language.
     */
    String languageSetting = "English";
    String language = "English";
    int speedUnit;
    public int distanceUnit;
    int altitudeUnit;
    public int temperatureUnit;
    boolean soundEnabled;
    int screenOrientation;
    long startTime;
    String sessionId;
    int bufferSize;
    int bufferPosition;
    int windowSize;
    int windowStart;
    int updateThreshold;
    float[] speedBuffer;
    float[] altitudeBuffer;
    float[] distanceBuffer;
    int[] heartRateBuffer;
    int[] cadenceBuffer;
    boolean[] speedValid;
    boolean[] altitudeValid;
    boolean[] heartRateValid;
    float[] accelerometerValues;
    float[] magnetometerValues;
    int compassSamples;
    long lastSensorTime;
    long lastCompassTime;
    int compassIndex;
    boolean pagesInitialized;
    View[] pages;
    String[] pageTitles;
    boolean[] defaultPageEnabled;
    boolean[] pageAvailable;
    int[] pageColorIndices;
    int[][] colorSchemes;
    int[][] defaultPageColors;
    int[][] pageColors;
    String bikeNames;
    String currentBike;
    String placeNames;
    String currentPlace;
    String runNames;
    String currentRun;
    boolean[] pageEnabled;
    int[] pageOrder;
    int displayColumns;
    int scrollOffset;
    int pagePosition;
    int zoomLevel;
    LinearLayout[] pageLayouts;
    int[] pageHeights;
    boolean fullscreen;
    boolean darkMode;
    Typeface valueTypeface;
    boolean layoutReady;
    int highlightedField;
    boolean scrolling;
    int scrollPosition;
    String appName;
    String appVersion;
    File appDir;
    File tempDir;
    String loginName;
    String loginPassword;
    String loginToken;
    String loginServer;
    AccountSession accountSession;
    String uploadName;
    String uploadResult;
    long uploadTime;
    String uploadStatus;
    long profileCreated;
    float bodyHeight;
    float bodyWeight;
    int maxHeartRate;
    int heartRateLimit;
    String profileName;
    boolean profileLoaded;
    long lastSaveTime;
    long lastUploadTime;
    int genderIndex;
    float ambientTemperature;
    boolean autoPause;
    float speedFactor;
    float defaultSpeedFactor;
    float distanceThreshold;
    float defaultDistanceThreshold;
    long gpsInterval;
    long defaultGpsInterval;
    float minDistance;
    float defaultMinDistance;
    float minSpeed;
    float defaultMinSpeed;
    float autoPauseSpeed;
    float defaultAutoPauseSpeed;
    int sensorInterval;
    int defaultSensorInterval;
    int gpsMode;
    double geoidHeight;
    boolean gpsEnabled;
    boolean gpsFixed;
    int gpsStatus;
    int gpsFixCount;
    String trackName;
    String trackFileName;
    String courseName;
    String courseFileName;
    String trackTitle;
    String trackSport;
    String trackComment;
    int trackIndex;
    String courseTitle;
    String courseSport;
    String courseComment;
    int courseIndex;
    String routeTitle;
    String routeComment;
    int routeIndex;
    String waypointTitle;
    String waypointComment;
    int waypointIndex;
    ArrayList trackList;
    ArrayList courseList;
    ArrayList routeList;
    ArrayList waypointList;
    String hrSensorName;
    String hrSensorAddress;
    String hrSensorType;
    String hrSensorId;
    boolean hrSensorEnabled;
    int hrSensorBattery;
    String powerSensorName;
    String powerSensorAddress;
    String powerSensorType;
    String powerSensorId;
    boolean powerSensorEnabled;
    int powerSensorBattery;
    String cadenceSensorName;
    String cadenceSensorAddress;
    String cadenceSensorType;
    boolean cadenceSensorEnabled;
    int cadenceSensorBattery;
    String speedSensorName;
    String speedSensorAddress;
    String speedSensorType;
    boolean speedSensorEnabled;
    int speedSensorBattery;
    String tempSensorName;
    String tempSensorAddress;
    String tempSensorType;
    boolean tempSensorEnabled;
    int tempSensorBattery;
    int volume;
    int defaultVolume;
    int speechRate;
    int defaultSpeechRate;
    int[] defaultBeepFrequencies;
    int[] beepFrequencies;
    String[] eventNames;
    String[] defaultEventSounds;
    String[] defaultEventSoundNames;
    String[] eventSounds;
    String[] eventSoundNames;
    int restingHeartRate;
    int defaultRestingHeartRate;
    boolean speechEnabled;
    boolean vibrationEnabled;
    boolean keepScreenOn;
    boolean mapEnabled;
    int mapType;
    int mapZoom;
    boolean mapRotate;
    boolean mapFollow;
    boolean showCourse;
    boolean showWaypoints;
    boolean showGrid;
    String mapStyle;
    String defaultMapStyle;
    int trackColor;
    int defaultTrackColor;
    int trackWidth;
    int defaultTrackWidth;
    int courseColor;
    int defaultCourseColor;
    int courseWidth;
    int defaultCourseWidth;
    int markerSize;
    int defaultMarkerSize;
    int mapOffset;
    int defaultMapOffset;
    boolean mapNightMode;
    boolean defaultMapNightMode;
    int heartRateZone;
    int heartRateSamples;
    int gpsTimeout;
    int gpsWarmup;
    int gpsRetries;
    double altitude;
    double[] altitudes;
    double startAltitude;
    double[] altitudeCorrections;
    float temperature;
    float minTemperature;
    float maxTemperature;
    int zoneIndex;
    int zoneTime;
    int zoneCount;
    int zoneLimit;
    int zoneLow;
    int zoneHigh;
    float accelX;
    float accelY;
    float accelZ;
    float magX;
    float magY;
    float magZ;
    float azimuth;
    float pitch;
    float roll;
    float heading;
    int slopeCount;
    int slopeIndex;
    float pressure;
    float seaLevelPressure;
    double ascent;
    double descent;
    double lapAscent;
    double lapDescent;
    double altitudeOffset;
    double[] ascents;
    double[] descents;
    double[] minAltitudes;
    double[] maxAltitudes;
    double elevationGain;
    float bearing;
    float courseBearing;
    String nextTurnText;
    double courseDistance;
    double courseRemaining;
    long courseTime;
    double courseLatitude;
    double courseLongitude;
    double courseAltitude;
    double targetLatitude;
    double targetLongitude;
    double targetAltitude;
    double targetDistance;
    boolean altitudeCorrectionEnabled;
    boolean barometerEnabled;
    int coursePointIndex;
    int courseDirectionIndex;
    double headingSum;
    double headingAverage;
    float headingOffset;
    DataView selectedDataView;
    String compassScale;
    HistoryEntry[] historyEntries;
    int historyCount;
    ImageView compassImage;
    ColorScheme colorScheme;

    /**
     * The constructor runs before any activity lifecycle callback. It therefore sets only plain
     * values and arrays, and touches no view, system service or Context; Typeface.MONOSPACE and
     * Color.argb are static and need none.
     */
    public sTracksRoot() {
        this.speedUnit = 2;
        this.distanceUnit = 2;
        this.altitudeUnit = 2;
        this.temperatureUnit = 2;
        this.soundEnabled = true;
        this.screenOrientation = 0;
        this.startTime = 0L;
        this.sessionId = "";
        new Random(1234567L);
        // bufferSize is 64, but the eight buffers below are allocated with the literal 64 rather
        // than from bufferSize. Changing the size in one place therefore breaks their agreement
        // with the others.
        this.bufferSize = 64;
        this.bufferPosition = 0;
        this.windowSize = 16;
        this.windowStart = 0;
        this.updateThreshold = 50;
        this.speedBuffer = new float[64];
        this.altitudeBuffer = new float[64];
        this.distanceBuffer = new float[64];
        // Heart rate and cadence are buffered as ints, while speed, altitude and distance are
        // floats. Validity flags exist only for speed, altitude and heart rate.
        this.heartRateBuffer = new int[64];
        this.cadenceBuffer = new int[64];
        this.speedValid = new boolean[64];
        this.altitudeValid = new boolean[64];
        this.heartRateValid = new boolean[64];
        this.accelerometerValues = new float[3];
        this.magnetometerValues = new float[3];
        this.compassSamples = 10;
        this.lastSensorTime = 0L;
        this.lastCompassTime = 0L;
        this.compassIndex = 0;
        this.pagesInitialized = false;
        // Nine page slots. pageTitles, defaultPageEnabled, pageAvailable, pageColorIndices,
        // defaultPageColors, pageEnabled, pageOrder, pageLayouts and pageHeights also have nine
        // entries each. countEnabledPages walks pages.length while reading pageEnabled, so these
        // arrays must stay the same length.
        this.pages = new View[9];
        // Java runs the title field initializers before this body, so they already hold "Data",
        // "Map" and the rest here. The result is "Data 1", "Data 2", "Data 3", "Map", "Chart",
        // "Laps", "Compass", "Altitude", "Statistics". Changing a title field after construction
        // does not update this array.
        this.pageTitles = new String[]{dataPageTitle + " 1", dataPageTitle + " 2", dataPageTitle + " 3", mapPageTitle,
                chartPageTitle, lapsPageTitle, compassPageTitle, altitudePageTitle, statisticsPageTitle};
        // The defaults enable pages 0, 1, 3, 4 and 5, five pages in all. pageEnabled itself is
        // created all false below, so it enables no page until something copies or sets values
        // into it.
        this.defaultPageEnabled = new boolean[]{true, true, false, true, true, true, false, false, false};
        this.pageAvailable = new boolean[]{true, true, true, true, true, true, true, true, true};
        // Values run from 0 to 9, the index range of the ten-entry colorSchemes table.
        this.pageColorIndices = new int[]{8, 8, 9, 0, 2, 2, 2, 2, 2};
        int[][] schemes = new int[10][];
        // The chained assignment stores the static array in the table and keeps a local alias of
        // it. The table rows are the static constants themselves, not copies.
        int[] blue = schemes[0] = BLUE_COLORS;
        schemes[1] = NAVY_COLORS;
        int[] teal = schemes[2] = TEAL_COLORS;
        schemes[3] = CYAN_COLORS;
        schemes[4] = RED_COLORS;
        schemes[5] = PURPLE_COLORS;
        schemes[6] = LIGHT_GRAY_COLORS;
        int[] gray = GRAY_COLORS;
        schemes[7] = gray;
        int[] darkGray = DARK_GRAY_COLORS;
        schemes[8] = darkGray;
        schemes[9] = BLACK_COLORS;
        this.colorSchemes = schemes;
        // Each row is a clone, so per-page colors can change without altering the static scheme
        // constants. Row 0 comes from blue and row 1 from teal. Rows 2, 3 and 6 to 8 come from
        // gray, and rows 4 and 5 from dark gray.
        this.defaultPageColors = new int[][]{blue.clone(), teal.clone(), gray.clone(), gray.clone(), darkGray.clone(),
                darkGray.clone(), gray.clone(), gray.clone(), gray.clone()};
        // The clone copies only the outer array. pageColors[i] and defaultPageColors[i] are the
        // same inner array until a row is replaced, so writing an element through one shows
        // through the other.
        this.pageColors = this.defaultPageColors.clone();
        // Each name list is a single string with '@' between entries, and each ends with the
        // literal text "null" as its last entry. The matching current* field starts empty.
        this.bikeNames = "Road@MTB@Spinning@null";
        this.currentBike = "";
        this.placeNames = "Home@null";
        this.currentPlace = "";
        this.runNames = "Marathon@Training@null";
        this.currentRun = "";
        this.pageEnabled = new boolean[9];
        this.pageOrder = new int[9];
        this.displayColumns = 1;
        this.scrollOffset = 0;
        this.pagePosition = 0;
        this.zoomLevel = 1;
        this.pageLayouts = new LinearLayout[9];
        this.pageHeights = new int[9];
        this.fullscreen = false;
        this.darkMode = false;
        this.valueTypeface = Typeface.MONOSPACE;
        this.layoutReady = false;
        // -1 lies below every valid array position, so no field starts highlighted.
        this.highlightedField = -1;
        this.scrolling = false;
        this.scrollPosition = 0;
        this.appName = "sTracks";
        this.appVersion = "";
        this.appDir = null;
        this.tempDir = null;
        this.loginName = "";
        this.loginPassword = "";
        this.loginToken = "";
        this.loginServer = "";
        this.accountSession = null;
        this.uploadName = "";
        this.uploadResult = "";
        this.uploadTime = 0L;
        this.uploadStatus = "";
        this.profileCreated = 0L;
        this.bodyHeight = 180.0f;
        this.bodyWeight = 70.0f;
        this.maxHeartRate = 180;
        this.heartRateLimit = 160;
        this.profileName = "";
        this.profileLoaded = false;
        this.lastSaveTime = 0L;
        this.lastUploadTime = 0L;
        this.genderIndex = 0;
        this.ambientTemperature = 25.0f;
        this.autoPause = false;
        this.speedFactor = 1.0f;
        this.defaultSpeedFactor = 1.0f;
        // From here on, each adjustable setting has a default* twin set to the same starting
        // value.
        this.distanceThreshold = 50.0f;
        this.defaultDistanceThreshold = 50.0f;
        this.gpsInterval = 10000L;
        this.defaultGpsInterval = 10000L;
        this.minDistance = 5.0f;
        this.defaultMinDistance = 5.0f;
        this.minSpeed = 1.0f;
        this.defaultMinSpeed = 1.0f;
        this.autoPauseSpeed = 3.0f;
        this.defaultAutoPauseSpeed = 3.0f;
        this.sensorInterval = 1000;
        this.defaultSensorInterval = 1000;
        this.gpsMode = 0;
        // -9999.0 is the starting value for geoid height, altitudes, course and target
        // coordinates. getAltitude compares against it when choosing a source.
        this.geoidHeight = -9999.0d;
        this.gpsEnabled = true;
        this.gpsFixed = false;
        this.gpsStatus = 1;
        this.gpsFixCount = 0;
        // These four names start null, while the title and comment strings around them start
        // empty. Readers of the name fields must therefore handle null.
        this.trackName = null;
        this.trackFileName = null;
        this.courseName = null;
        this.courseFileName = null;
        this.trackTitle = "";
        this.trackSport = "";
        this.trackComment = "";
        // Selection indices for tracks, courses, routes and waypoints all start at -1, below any
        // valid list position.
        this.trackIndex = -1;
        this.courseTitle = "";
        this.courseSport = "";
        this.courseComment = "";
        this.courseIndex = -1;
        this.routeTitle = "";
        this.routeComment = "";
        this.routeIndex = -1;
        this.waypointTitle = "";
        this.waypointComment = "";
        this.waypointIndex = -1;
        // Raw ArrayList fields receive diamond instances, so their elements come out as Object and
        // need a cast.
        this.trackList = new ArrayList<>();
        this.courseList = new ArrayList<>();
        this.routeList = new ArrayList<>();
        this.waypointList = new ArrayList<>();
        this.hrSensorName = "";
        this.hrSensorAddress = "";
        this.hrSensorType = "";
        this.hrSensorId = "";
        // Every sensor kind starts enabled, with empty identity strings and battery 0.
        this.hrSensorEnabled = true;
        this.hrSensorBattery = 0;
        this.powerSensorName = "";
        this.powerSensorAddress = "";
        this.powerSensorType = "";
        this.powerSensorId = "";
        this.powerSensorEnabled = true;
        this.powerSensorBattery = 0;
        this.cadenceSensorName = "";
        this.cadenceSensorAddress = "";
        this.cadenceSensorType = "";
        this.cadenceSensorEnabled = true;
        this.cadenceSensorBattery = 0;
        this.speedSensorName = "";
        this.speedSensorAddress = "";
        this.speedSensorType = "";
        this.speedSensorEnabled = true;
        this.speedSensorBattery = 0;
        this.tempSensorName = "";
        this.tempSensorAddress = "";
        this.tempSensorType = "";
        this.tempSensorEnabled = true;
        this.tempSensorBattery = 0;
        this.volume = 100;
        this.defaultVolume = 100;
        this.speechRate = 10;
        this.defaultSpeechRate = 10;
        this.defaultBeepFrequencies = new int[]{1000, 1500, 2000};
        // The clone makes beepFrequencies an independent copy, so edits to it never reach
        // defaultBeepFrequencies.
        this.beepFrequencies = this.defaultBeepFrequencies.clone();
        // eventNames, defaultEventSounds and defaultEventSoundNames are parallel by index, with 16
        // entries each. For example, index 0, "Heartrate Sensor", pairs with key "ecg" and name
        // "ECG". Index 10, "Ascent Notification", pairs with key "tts".
        this.eventNames = new String[]{"Heartrate Sensor", "Power Sensor", "Movement detected", "GPS-Signal found",
                "GPS-Signal lost", "Timer Start", "Timer Stop", "New Lap", "Heartrate Limit", "Distance Notification",
                "Ascent Notification", "Ascent Limit 1", "Ascent Limit 2", "Ascent Limit 3", "Course Found",
                "Course Lost"};
        // The chained assignment keeps a local alias for the clone below. eventSounds starts equal
        // to the defaults but is its own array, and since Strings are immutable, the shallow clone
        // behaves as a full copy.
        String[] sounds = this.defaultEventSounds = new String[]{"ecg", "theetone", "beep", "silent", "silent", "silent",
                "silent", "silent", "ecg", "silent", "tts", "cowbell", "hawkcall", "jodel", "tts", "tts"};
        this.defaultEventSoundNames = new String[]{"ECG", "Theetone", "Beep", "Lautlos", "Lautlos", "Lautlos", "Lautlos",
                "Lautlos", "ECG", "Lautlos", "Sprachausgabe", "Kuhglocken", "Adlerschrei", "Jodeln", "Sprachausgabe",
                "Sprachausgabe"};
        this.eventSounds = sounds.clone();
        this.eventSoundNames = this.defaultEventSoundNames.clone();
        this.restingHeartRate = 70;
        this.defaultRestingHeartRate = 70;
        this.speechEnabled = false;
        this.vibrationEnabled = false;
        this.keepScreenOn = true;
        this.mapEnabled = false;
        this.mapType = 0;
        this.mapZoom = 17;
        this.mapRotate = false;
        this.mapFollow = false;
        this.showCourse = false;
        this.showWaypoints = false;
        this.showGrid = false;
        this.mapStyle = "OSM Road";
        this.defaultMapStyle = "OSM Road";
        // The chained assignment gives the track color and its default the same value, with alpha
        // 255. The course color below uses alpha 85 out of 255, so it is drawn partly transparent.
        this.defaultTrackColor = this.trackColor = Color.argb(255, 255, 0, 0);
        this.trackWidth = 7;
        this.defaultTrackWidth = 7;
        this.defaultCourseColor = this.courseColor = Color.argb(85, 0, 0, 255);
        this.courseWidth = 8;
        this.defaultCourseWidth = 8;
        this.markerSize = 9;
        this.defaultMarkerSize = 9;
        this.mapOffset = 0;
        this.defaultMapOffset = 0;
        this.mapNightMode = false;
        this.defaultMapNightMode = false;
        this.heartRateZone = 0;
        this.heartRateSamples = 32;
        this.gpsTimeout = 60;
        this.gpsWarmup = 10;
        this.gpsRetries = 0;
        this.altitude = -9999.0d;
        // There are four source slots for altitude and for its correction. The getters in this
        // class only ever read indices 0 to 2.
        this.altitudes = new double[]{-9999.0d, -9999.0d, -9999.0d, -9999.0d};
        this.startAltitude = -9999.0d;
        this.altitudeCorrections = new double[]{0.0d, 0.0d, 0.0d, 0.0d};
        this.temperature = -100.0f;
        this.minTemperature = -100.0f;
        this.maxTemperature = -100.0f;
        this.zoneIndex = 0;
        this.zoneTime = 0;
        this.zoneCount = 0;
        this.zoneLimit = 120;
        this.zoneLow = 0;
        this.zoneHigh = 0;
        this.accelX = 0.0f;
        this.accelY = 0.0f;
        this.accelZ = 0.0f;
        this.magX = 0.0f;
        this.magY = 0.0f;
        this.magZ = 0.0f;
        this.azimuth = 0.0f;
        this.pitch = 0.0f;
        this.roll = 0.0f;
        this.heading = 0.0f;
        this.slopeCount = 0;
        this.slopeIndex = 0;
        this.pressure = 0.0f;
        this.seaLevelPressure = 0.0f;
        this.ascent = 0.0d;
        this.descent = 0.0d;
        this.lapAscent = 0.0d;
        this.lapDescent = 0.0d;
        this.altitudeOffset = 0.0d;
        // Three slots each, chosen by getAscent and getDescent with the same barometer and
        // correction rule as altitudes. minAltitudes and maxAltitudes start at the -9999.0 marker.
        this.ascents = new double[]{0.0d, 0.0d, 0.0d};
        this.descents = new double[]{0.0d, 0.0d, 0.0d};
        this.minAltitudes = new double[]{-9999.0d, -9999.0d, -9999.0d};
        this.maxAltitudes = new double[]{-9999.0d, -9999.0d, -9999.0d};
        this.elevationGain = 0.0d;
        this.bearing = 0.0f;
        this.courseBearing = 0.0f;
        this.nextTurnText = null;
        this.courseDistance = 0.0d;
        this.courseRemaining = 0.0d;
        this.courseTime = 0L;
        this.courseLatitude = -9999.0d;
        this.courseLongitude = -9999.0d;
        this.courseAltitude = -9999.0d;
        this.targetLatitude = -9999.0d;
        this.targetLongitude = -9999.0d;
        this.targetAltitude = -9999.0d;
        this.targetDistance = -9999.0d;
        this.altitudeCorrectionEnabled = true;
        this.barometerEnabled = true;
        this.coursePointIndex = 0;
        this.courseDirectionIndex = 0;
        this.headingSum = 0.0d;
        this.headingAverage = 0.0d;
        this.headingOffset = 0.0f;
        this.selectedDataView = null;
        // Direction labels appear in the order written, separated by '|' ticks and '-' filler. N
        // appears both before the first label and again after NW, and the text ends in a run of x
        // characters.
        this.compassScale = "-----|-----N-----|-----NO----|-----O-----|-----SO----|-----S-----|-----SW----|-----W-----|-----NW----|-----N-----|-----xxxxx";
        // Fixed capacity of 256 entries, all null at start, with historyCount starting at 0
        // alongside it.
        this.historyEntries = new HistoryEntry[256];
        this.historyCount = 0;
        this.compassImage = null;
        this.colorScheme = null;
    }

    /**
     * Treats the argument as seconds since the Unix epoch and multiplies it by 1000 to get
     * milliseconds. It formats the result in the device's default time zone and locale, and
     * returns an empty string for zero or negative input. Long.valueOf boxes the value because
     * DateFormat.format(Object) takes a Number.
     */
    static String formatTimestamp(long timestamp) {
        String formattedTime = "";
        if (timestamp > 0) {
            formattedTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Long.valueOf(1000 * timestamp));
        }
        return formattedTime;
    }

    public final String getLanguage() {
        return this.language;
    }

    public final int getHeartRate() {
        return this.heartRate;
    }

    public final String getProfileName() {
        return profileName;
    }

    public final File getOutputFile() {
        return outputFile;
    }

    /**
     * The abstract methods below are the subclass's share of the work. Of them, this class calls
     * only writeLog itself, from formatUs.
     */
    abstract void updateStatus();

    abstract void updateDisplay();

    abstract void showMessage(String message);

    abstract void startRecording();

    abstract void stopRecording();

    abstract void pauseRecording();

    abstract void selectPage(int page);

    abstract void refreshPages();

    abstract void showField(int page, int field);

    abstract void updatePage(int page);

    abstract void setLocked(boolean locked);

    abstract void saveSettings();

    abstract void loadSettings();

    public abstract void speak(String text);

    abstract void resetTracking();

    abstract void fillLayout(LinearLayout layout, int page);

    abstract void updateButtons();

    abstract void styleTextView(TextView textView);

    abstract void setViewColor(View view, int color);

    abstract void configureSeekBar(SeekBar seekBar, int min, int max, int step, int value);

    abstract void styleImageButton(ImageButton imageButton);

    abstract void animateView(View view, int mode);

    abstract void initViews();

    abstract void initSensors();

    abstract void releaseSensors();

    abstract void showToast(String text);

    public abstract void showNotification(String text);

    abstract void sendCommand(String command);

    abstract void setStartTime(long time);

    abstract void updateClock();

    abstract void updateLocation();

    abstract void addLogEntry(long time, String tag, String text);

    abstract void updateChart();

    /**
     * formatUs passes the exception text here when formatting fails.
     */
    abstract void writeLog(String text);

    abstract void updateMap();

    abstract void playSound(int sound);

    abstract void updateSummary();

    abstract void openMenu();

    abstract void closeMenu();

    abstract void connectDevices();

    abstract void disconnectDevices();

    abstract void shutdown();

    abstract Drawable getIcon(int id);

    // Index 2: barometer, index 1: corrected altitude, index 0: default source
    public final double getAscent() {
        // The barometer slot wins only when a pressure sensor object exists and barometerEnabled
        // is set. Otherwise the correction flag picks index 1 or 0, with no check for the -9999.0
        // marker, unlike getAltitude.
        if (pressureSensor == null || !barometerEnabled) {
            return altitudeCorrectionEnabled ? ascents[1] : ascents[0];
        }
        return ascents[2];
    }

    /**
     * Applies exactly the same source rule as getAscent, but to descents.
     */
    public final double getDescent() {
        if (pressureSensor == null || !barometerEnabled) {
            return altitudeCorrectionEnabled ? this.descents[1] : this.descents[0];
        }
        return this.descents[2];
    }

    public final double getAltitude() {
        // Starts at the -9999.0 marker, and the condition below compares against this local before
        // it is overwritten.
        double altitude = -9999.0d;
        if (this.pressureSensor == null || !this.barometerEnabled) {
            double tempAltitude;
            // The corrected value is used only if it differs from -9999.0. For example, with
            // altitudes {120.0, -9999.0, ...} and correction enabled, the raw 120.0 from index 0
            // is returned instead of the marker. Because && short-circuits, the assignment inside
            // the condition runs only when correction is enabled.
            if (this.altitudeCorrectionEnabled && (tempAltitude = altitudes[1]) != altitude) {
                altitude = tempAltitude;
            } else {
                altitude = altitudes[0];
            }
        } else {
            // With a barometer, index 2 is returned as is, even if it still holds -9999.0.
            altitude = altitudes[2];
        }
        return altitude;
    }

    /**
     * Follows getAscent's rule without a marker check. The corrections start at 0.0, so every
     * branch returns 0.0 until they are set.
     */
    public final double getAltitudeCorrection() {
        if (this.pressureSensor == null || !this.barometerEnabled) {
            return this.altitudeCorrectionEnabled ? this.altitudeCorrections[1] : this.altitudeCorrections[0];
        }
        return this.altitudeCorrections[2];
    }

    /**
     * Counts true entries of pageEnabled over pages.length slots. With the defaultPageEnabled
     * values the count would be 5, but pageEnabled starts all false, so it is 0 until set.
     */
    public final int countEnabledPages() {
        int count = 0;
        for (int i = 0; i < pages.length; i++) {
            if (this.pageEnabled[i]) {
                count++;
            }
        }
        return count;
    }

    public final int getPageForIndex(int position) {
        // The modulo lets a pager position grow past the page count and wrap: position 7 with five
        // enabled pages becomes 2. This needs at least one enabled page, because a remainder by
        // zero throws ArithmeticException.
        int adjustedPosition = position % this.countEnabledPages();
        int activeIndex = 0;
        for (; activeIndex < this.pages.length; activeIndex++) {
            // The post-decrement runs only for enabled pages, since && skips it when pageEnabled
            // is false. Trace with the defaults and position 7: the remainder is 2, page 0 takes
            // it to 1, page 1 takes it to 0, page 2 is skipped, and page 3 matches 0 and is
            // returned.
            if (this.pageEnabled[activeIndex] && adjustedPosition-- == 0) {
                break;
            }
        }
        // Reached when no enabled page matched. For example, a negative position gives a negative
        // remainder that never reaches zero while counting down, and page 0 is returned.
        if (activeIndex >= this.pages.length) {
            activeIndex = 0;
        }
        return activeIndex;
    }

    /**
     * Formats with Locale.US so decimals always use a dot: formatUs("%.2f", 1.5) gives "1.50",
     * where a German default locale would give "1,50". A bad pattern or mismatched arguments are
     * caught, the exception text goes to writeLog, and the empty string is returned.
     */
    final String formatUs(String format, Object... args) {
        String formattedString = "";

        try {
            formattedString = String.format(Locale.US, format, args);
        } catch (Exception e) {
            writeLog(e.toString());
        }

        return formattedString;
    }

    public final sTracksActivity getMainActivity() {
        return mainActivity;
    }
}
