package jp.co.talvito;

import android.media.MediaPlayer;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import jp.co.talvito.callback.DataEventHandler;
import jp.co.talvito.callback.ErrorEventHandler;
import jp.co.talvito.callback.FWUpdateEventHandler;
import jp.co.talvito.callback.FWUpdateResultCallbackHandler;
import jp.co.talvito.callback.ReadBarcodeCallback;
import jp.co.talvito.callback.ResultCallback;
import jp.co.talvito.model.TagPack;

class UF2200Device extends AbstractDevice {

    static final Object mLock = new Object();

    private static final String SDK_SETTING_FILENAME = "settings.txt";

    private static final String SDK_SETTING_PATH = "/TEC/SDK/";
    private static final String KEY_SDK_SOUNDMODE = "SoundMode";
    private static final String KEY_SDK_SOUNDFILE1 = "SoundFile1";
    private static final String KEY_SDK_SOUNDFILE2 = "SoundFile2";
    private static final String KEY_DEFAULT_SOUNDFILE_DIRECTORY = "raw";
    private static final String KEY_DEFAULT_SOUNDMODE = "0";
    private static final String KEY_DEFAULT_SOUNDFILE1_NAME = "default1";
    private static final String KEY_DEFAULT_SOUNDFILE2_NAME = "default2";

    private static final String SOUND_PATH = "/TEC/sound/";

    private static final String COMMA = ",";
    private static final String NEWLINE = "\n";

    private static final String KEY_DEFAULT_SOUNDFILE1 =
            KEY_DEFAULT_SOUNDFILE1_NAME + ".mp3";
    private static final String KEY_DEFAULT_SOUNDFILE2 =
            KEY_DEFAULT_SOUNDFILE2_NAME + ".mp3";

    protected static int CSUMDATA_SIZE = 2;
    protected static int CompareModelNameSize = 20;
    protected static int FWVER_ADDR = 256;
    protected static int FWVER_SIZE = 52;
    protected static int FWVersionDateSize = 10;
    protected static int FWVersionNameOffset = 3;
    protected static int FWVersionSize = 5;
    protected static int HardwareNameSize = 13;
    protected static int ModelNameSize = 20;
    protected static int RegionNameSize = 4;
    protected static int SIZEINFO_ADDR = 308;
    protected static int SIZEINFO_SIZE = 4;
    protected static int TEXT_MAXSIZE = 413696;
    protected static int WRTENDFLG_ADDR = 312;
    protected static int WRTENDFLG_DATA1 = 90;
    protected static int WRTENDFLG_DATA2 = 165;
    protected static int WRTENDFLG_SIZE = 2;

    private Semaphore mSemaphoreUpdateFW;
    private Semaphore mSemaphoreGetFWSettings;

    private final ExecutorService mSingleExecutorService;

    static final Object mTriggerLock = new Object();
    protected boolean monitoringTriggerSwStateMode;

    private Timer monitoringTriggerSwStateTimer;
    private MonitoringTriggerSwStateTask monitoringTriggerSwStateTask;
    private int triggerSwState;

    private boolean sendCommandRunnableAbortFlag;
    private Runnable sendCommandRunnable;
    private HashMap<String, Integer> mapWriteValue;
    private String mRegName;

    private int mResultCode;

    private String mFirmVer;

    private Runnable updateFWRunnable;
    public String mFirmwareVer;

    private boolean mCallbackOccurred;

    private String strFWfile;

    private int readPVal;
    private int readMSSVal;
    private int readMSVal;
    private int readOffsetVal;
    private int readSizeVal;
    private int dataOffsetVal = 0;
    private boolean adjustData;
    private boolean bitshift;
    private int isSameBarcode;
    private String preBarcodeData;
    private String filterAll;
    private int readFilterSetVal;
    private int readMaskOffsetVal;
    private int condition;
    private boolean filterDisable;
    private int putSize;
    private int putByteSize;
    private int offset;
    private int readValPCW;

    private int setPCWD70ResultCode;
    private int onReadConfigurationResultCode;
    public static final int MASK_TAG_READMODE = 0x00030700;
    public static final int MASK_TAG_SPEED = 0x00000700;
    public static final int MOVE_TAG_SPEED = 8;

    public static final int MASK_MILLER_SUBCARRIER = 0x00030000;
    /**
     * シフト量
     */
    public static final int MOVE_MILLER_SUBCARRIER = 16;

    private String m_soundfile1;
    private String m_soundfile2;
    private int m_soundmode;

    private Semaphore mSemaphoreFWDownLoad;
    private FWUpdateEventHandler updateEventHandler;
    private FWUpdateResultCallbackHandler resultCallbackHandler;
    private boolean modeChangingFlag;

    public String mStoragePath;

    protected String connectAddress;
    long m_ulPGM_END_ADD;
    long m_ulPGM_START;

    private Boolean mReportFRCrssi;
    private Boolean mReportSW0rssi;
    private Boolean mOldFWVersion;

    private Semaphore mSemaphore;

    private Semaphore mPhaseSemaphore;

    CommandBean saveCommand;

    String mTarget;

    AplResultBean masterTDRet;

    private int mAsyncProcResultCode;

    private int mAsyncProcResultCodeExtended;

    private String openDeviceName;

    private static final int PW_LEN = 4;

    public int mPhaseReport;
    public int mRssiReport;
    public int mDuplicationCheck;
    public int mAntennaReport;

    MediaPlayer mp;

    private int iRtn;

    protected boolean m_isStopReadBarcode;

    private ReadBarcodeCallback m_ReadBarcodeCallback;

    private byte[] convertData;

    private BluetoothConnection bluetoothConnection = null;
    protected DeviceListener listener = null;
    protected ConnectionListener bluetoothConnectionListener;

    protected ConcurrentLinkedQueue<CommandBean> inputQueue = new ConcurrentLinkedQueue<>();
    protected ConcurrentLinkedQueue<CommandBean> currentExecCommandQueue = new ConcurrentLinkedQueue<>();

    private HashMap<String, TagPack> dataEventBuffar = new HashMap<>();
    protected HashMap<String, Date> twiceDuplicateBuffar = new HashMap<>();
    protected DataEventHandler dataEventHandler = null;

    private ResultCallback stopCallback = null;
    private boolean stopReqFlg;

    protected int startReadTagsExTimeout;
    protected Timer timeoutTimer;
    protected ErrorEventHandler errorEventHandler;
    protected boolean startReadTagsExStartingFlag;

    protected int readKind;
    protected int offsetOfBlockData;
    protected int lengthOfBlockData;
    protected int offsetOfCmd;

    protected boolean requestBreak;

}
