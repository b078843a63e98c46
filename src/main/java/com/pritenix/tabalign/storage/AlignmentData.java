package com.pritenix.tabalign.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pritenix.comm.telegram.Complex;
import com.pritenix.comm.protocol.telegram.DeviceSettings;
import com.pritenix.comm.protocol.telegram.DeviceStatus;
import com.pritenix.tabalign.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Data model for a shaft alignment measurement session.
 *
 * Stores geometry (diameter, length, offsets), multiple measurement records
 * (entry, runout, adjust), and provides all computed properties (deviations,
 * offsets, tolerances) needed by both the measurement and calculation screens.
 * Serializable for persistence to internal storage.
 */
@SuppressLint("DefaultLocale")
public class AlignmentData implements Serializable
{

    /// Returns true if a float value is not NaN (i.e. entered/valid).
    public static boolean isValid(float value)
    {
        return !Float.isNaN(value);
    }

    /// Returns true if a double value is not NaN (i.e. entered/valid).
    public static boolean isValid(double value)
    {
        return !Double.isNaN(value);
    }

    /// Returns true if a Complex point has both real and imaginary parts valid.
    public static boolean isValidPoint(Complex value)
    {
        boolean ret = false;
        if (null != value)
        {
            ret = isValid(value.getImaginary()) && isValid(value.getReal());
        }
        return ret;
    }

    /// Returns true if a value is missing (NaN).
    public static boolean isMissing(float value)
    {
        return !isValid(value);
    }

    /// Access measurement metadata (time, flags) stored with this alignment.
    public MeasurementInfo getInfo()
    {
        return info;
    }

    /// Fixed gap used in the lateral error calculation.
    private final float gap = 6.4f;

    /// Fixed offset subtracted from the effective diameter.
    private final float baseAngle = 0.0f;
    /// Default scale value (10 inches in mm).
    public static final float defaultScale = Units.inchesToMm(10.0f);
    /// Scale value used in thousandths mode (1 inch in mm).
    public static final float thousandthsScale = Units.inchesToMm(1.0f);


    /// A single measurement sample with timestamp. Base class for entry/runout/adjust records.
    private class Sample implements Serializable
    {
        public Date created;

        public Sample()
        {
            created = new Date();
        }
    }

    /// Timestamp and setup flags for a measurement session.
    public class MeasurementInfo implements Serializable
    {
        public Date timestamp;
        public boolean flag1 = false;
        public boolean flag2 = false;
        public boolean flag3 = false;
        public String labelA;
        public String labelB;
        public String labelC;
        public String labelD;
        public String labelE;
        public String labelF;

        public MeasurementInfo()
        {
            timestamp = new Date();
        }
    }

    ;
    /**
     * A single measurement entry.
     * Holds a label, three points and two values taken from the device settings.
     */
    public class EntryRecord extends Sample implements Serializable
    {
        // Raw input values.
        public String label = "";
        public Complex firstPoint = null;
        public Complex secondPoint = null;
        public Complex thirdPoint = null;
        public float distance = Float.NaN;
        public float secondaryValue = Float.NaN;
    }

    ;

    /// Runout measurement record: stores a start reading and four runout values.
    public class RunoutRecord extends Sample implements Serializable
    {
        // Raw input value.
        public String label = "";

        public float startValue = Float.NaN;
        public float[] values = new float[] {Float.NaN, Float.NaN, Float.NaN, Float.NaN };
    }

    ;

    /// Adjustment record: stores a reference point and angle/offset corrections per axis.
    public class AdjustRecord extends Sample implements Serializable
    {
        public String label = "";
        public float refX = Float.NaN;
        public float refY = Float.NaN;
        public float[] angleDelta = new float[] { Float.NaN, Float.NaN }; // angle adjustment
        public float[] offsetDelta = new float[] { Float.NaN, Float.NaN }; // offset adjustment
        public boolean measured = false;
    }

    ;

    /// Unit selection and conversion helpers.
    public static class Units
    {
        /// Measurement unit modes: metric (mm) or imperial (inches with mils or thousands display).
        public enum Unit
        {
            /**
             * loadUnit only ever sets eUNIT_MM or eUNIT_INCH_MILS; any stored string other than
             * eUNIT_MM's name maps to mils. Every switch here treats eUNIT_INCH_THOUS like mils,
             * and the thousandths display follows the separate thousands flag.
             */
            eUNIT_MM,
            eUNIT_INCH_MILS,
            eUNIT_INCH_THOUS
        }

        /// Current unit mode. Defaults to mm.
        public static Unit unit = Unit.eUNIT_MM;
        /// Sub-mode: when true, imperial values display as thousandths (0.001") instead of mils.
        public static boolean thousands = false;

        /// Loads the user's unit preference from shared preferences.
        public static void loadUnit(Context context)
        {
            // Read shared preferences.
            SharedPreferences cfg = PreferenceManager.getDefaultSharedPreferences(context);

            // Fetch the default properties for loading.
            unit = (cfg.getString("UNITS", (Unit.eUNIT_MM.toString())).equals(Unit.eUNIT_MM.toString()) ? Unit.eUNIT_MM : Unit.eUNIT_INCH_MILS);
        }

        /// Toggles between mils and thousands display within the inches unit mode.
        public static void toggleThousands()
        {
            thousands = !thousands;
        }

        /// True when in metric (mm) mode.
        public static boolean isMm()
        {
            return unit == Unit.eUNIT_MM;
        }

        /// True when the thousandths sub-mode is active.
        public static boolean isThousands()
        {
            return thousands;
        }

        // Atomic conversion functions (factor-based).

        public static float keepMm(float p_fmm)
        {
            return isMissing(p_fmm)?Float.NaN:p_fmm;
        }

        public static float mmToMils(float p_fmm)
        {
            // 1 mil is 0.0254 mm, so 0.0254 mm gives 1 and 1 mm gives about 39.37.
            return isMissing(p_fmm)?Float.NaN:p_fmm / (254.0f / 10000.0f);    // Convert millimeter to mils;
        }

        public static float milsToMm(float p_fmils)
        {
            return isMissing(p_fmils)?Float.NaN:p_fmils * (254.0f / 10000.0f);   // Convert mils to millimeter;
        }

        public static float mmToInches(float p_fmm)
        {
            return isMissing(p_fmm)?Float.NaN:p_fmm / 25.4f;               // Convert millimeter to inches;
        }

        public static float inchesToMm(float p_fInches)
        {
            return isMissing(p_fInches)?Float.NaN:p_fInches * 25.4f;            // Convert inches to millimeter;
        }

        public static float degToRad(float p_fAngle)
        {
            return isMissing(p_fAngle)?Float.NaN:p_fAngle * 3.1415927f / 180.0f;        // Convert degrees to radians;
        }

        public static float thousToMm(float p_fThous)
        {
            // Divides by 1000 in every unit mode. It turns the ×1000 deviation back into a plain
            // slope, so 0.5 gives 0.0005.
            return isMissing(p_fThous)?Float.NaN:p_fThous * 0.001f;                   // Scale thousandths down by 1000;
        }

        public static float mmToThous(float p_fMm)
        {
            return isMissing(p_fMm)?Float.NaN:p_fMm * 1000.0f;                         // Scale up by 1000 to thousandths;
        }

        /// Converts mm to display unit (inches for long format, mils for short format).
        public static float toUnit(float p_fMm, boolean p_iLong)
        {
            float l_fResult = Float.NaN;
            switch (unit)
            {
                case eUNIT_MM:            // Convert millimeter to millimeter;
                    l_fResult = keepMm(p_fMm);
                    break;
                case eUNIT_INCH_MILS:
                case eUNIT_INCH_THOUS:
                    // Long values are shown in inches, short values in mils. 254 mm is 10 in long,
                    // or 10000 short.
                    l_fResult = p_iLong ? mmToInches(p_fMm) : mmToMils(p_fMm);      // Convert millimeter to inches or mils;
                    break;
            }
            return l_fResult;
        }

        /// Converts display unit back to mm (inverse of toUnit).
        public static float fromUnit(float p_fCalc, boolean p_iLong)
        {
            float l_fResult = Float.NaN;
            switch (unit)
            {
                case eUNIT_MM:            // Convert millimeter to millimeter;
                    l_fResult = keepMm(p_fCalc);
                    break;
                case eUNIT_INCH_MILS:
                case eUNIT_INCH_THOUS:
                    l_fResult = p_iLong ? inchesToMm(p_fCalc) : milsToMm(p_fCalc);      // Convert inches or mils to millimeter;
                    break;
            }
            return l_fResult;
        }

        // Number formatting functions (NaN-aware).

        static public String formatWhole(float p_fValue)
        {
            // The cast truncates toward zero: 2.9 gives "2" and −2.9 gives "−2".
            return isMissing(p_fValue)?"---":String.format("%d", (int) p_fValue);
        }

        static public String formatUnitLong(float p_fValue)
        {
            switch (unit)
            {
                case eUNIT_INCH_MILS:
                case eUNIT_INCH_THOUS:
                    // A missing value gives an empty string here, unlike the "---" of the short
                    // format. 254 mm prints as "10.000" in inch mode and "254" in mm mode.
                    return isMissing(p_fValue)?"":String.format("%1$.3f",toUnit(p_fValue,true));
                default:
                    return isMissing(p_fValue)?"":String.format("%1$.0f", toUnit(p_fValue, true));
            }
        }

        /// Formats a float as a short (compact) display string in the current unit.
        static public String formatUnitShort(float p_fValue)
        {
            switch (unit)
            {
                case eUNIT_INCH_MILS:
                case eUNIT_INCH_THOUS:
                    // 0.0254 mm prints as "1.0" in mils, or "0.03" in mm.
                    return isMissing(p_fValue)?"---":String.format("%1$.1f", toUnit(p_fValue, false));
                default:
                    return isMissing(p_fValue)?"---":String.format("%1$.2f", toUnit(p_fValue, false));
            }
        }

        /// Default display formatter (delegates to short format).
        static public String formatDisplay(float p_fValue)
        {
            return formatUnitShort(p_fValue);
        }

        /**
         * Parses a user-entered string into a float.
         * Handles comma decimal separators; when rounding is requested the value is
         * rounded to display precision and converted from the current display unit to mm,
         * otherwise it is rounded to a whole number.
         */
        static public float parseValue(String p_sBuf, boolean p_bRound)
        {
            // Replace comma by point for locale compatibility.
            String l_sBuf = p_sBuf.replace(',', '.');
            // A null argument throws at replace. An empty string returns NaN.
            float l_fRet = Float.NaN;
            if (!l_sBuf.equals(""))
            {
                try
                {
                    // The text "NaN" parses to NaN and counts as missing.
                    l_fRet = Float.parseFloat(l_sBuf);
                }
                catch (NumberFormatException e0)
                {
                    return l_fRet;
                }
                try
                {
                    // Filter out residual longer decimal positions.
                    if (p_bRound)
                    {
                        if (isMm())
                        {
                            l_fRet = (float) Math.round(l_fRet);
                        }
                        else
                        {
                            // Inch input is rounded to three decimals before conversion: 1.23456
                            // becomes 1.235 in, or 31.369 mm.
                            l_fRet *= 1000;
                            l_fRet = (float) (Math.round(l_fRet)) / 1000;
                        }
                        // Convert the entered unit to mm.
                        l_fRet = fromUnit(l_fRet, true);
                    }
                    else
                    {
                        // Without rounding, the value is only rounded to a whole number and no
                        // unit conversion happens: "1800,6" gives 1801.
                        l_fRet = (float) Math.round(l_fRet);
                    }
                }
                catch (NumberFormatException e1)
                {
                }
            }
            return l_fRet;
        }

        /// Returns the localized unit label string for the current mode (mm or inches).
        static public String getUnitLabel(Context ctx)
        {
            if (isMm())
            {
                return ctx.getResources().getString(R.string.unit_MM);
            }
            return ctx.getResources().getString(R.string.unit_INCH);
        }

        /// Returns the localized unit label, using mils in inch mode.
        static public String getUnitLabelMils(Context ctx)
        {
            if (isMm())
            {
                return ctx.getResources().getString(R.string.unit_MM);
            }
            return ctx.getResources().getString(R.string.unit_MILS);
        }

        /// Returns the diameter unit label string for the current mode.
        static public String getDiaLabel(Context ctx)
        {
            if (isMm())
            {
                return ctx.getResources().getString(R.string.dia_MM);
            }
            return isThousands()?ctx.getResources().getString(R.string.dia_INCH_SHORT):ctx.getResources().getString(R.string.dia_INCH);
        }

        static public String getDiaLabelAlt(Context ctx)
        {
            if (isMm())
            {
                return ctx.getResources().getString(R.string.dia_MM);
            }
            return isThousands()?ctx.getResources().getString(R.string.dia_INCH_SHORT):ctx.getResources().getString(R.string.dia_INCH);
        }
    }

    /**
     * Range evaluation for alignment values.
     * Checks if a value falls within the valid range for its parameter type.
     */
    public static class Tolerance
    {
        /**
         * Limits are always in mm. Each table is built once on first use in its unit and then kept
         * for the process lifetime. Index order: 0 diameter, 1 length, 2 offset X, 3 offset Y, 4
         * pitch.
         */
        private static Range[] mmRanges = null;
        private static Range[] inchRanges = null;

        /// Lazy-initializes min/max ranges for each parameter type in the current unit.
        private static void initRanges()
        {
            if (Units.isMm())
            {
                if (null == mmRanges)
                {
                    mmRanges = new Range[] {
                            new Range(1.0f, 1000000.0f),                    // diameter
                            new Range(1.0f, 1000000.0f),                    // length
                            new Range(1.0f, 1000000.0f),                    // offset X
                            new Range(1.0f, 100000.0f),                    // offset Y
                            new Range(1.0f, 100000.0f),                    // pitch
                    };
                }
            }
            else
            {
                if (null == inchRanges)
                {
                    // In inch mode length and offset X may be 0, while mm mode requires at least
                    // 1. The offset Y minimum of 0.04 in is 1.016 mm.
                    inchRanges = new Range[] {
                            new Range(Units.inchesToMm(1.0f),   Units.inchesToMm(40000.0f)),  // diameter
                            new Range(Units.inchesToMm(0.0f),   Units.inchesToMm(40000.0f)),  // length
                            new Range(Units.inchesToMm(0.0f),   Units.inchesToMm(40000.0f)),  // offset X
                            new Range(Units.inchesToMm(0.04f),   Units.inchesToMm(4000.0f)),  // offset Y
                            new Range(1.0f, 100000.0f),                    // pitch
                    };
                }
            }
        }

        /// Holds min/max value range for a parameter type.
        public static class Range
        {
            public float min = 0.0f;
            public float max = 0.0f;

            public Range(float p_fMin, float p_fMax)
            {
                min = p_fMin;
                max = p_fMax;
            }

            /**
             * A null source leaves both bounds at 0.
             */
            public Range(Range p_utolerance)
            {

                if (null != p_utolerance)
                {
                    min = p_utolerance.min;
                    max = p_utolerance.max;
                }
            }
        }

        /// Returns true if the value is within the valid range for the given parameter type index.
        public static boolean isInRange(float p_fValue, int p_ilType)
        {
            final int il_res = 5;
            // verify range
            initRanges();

            boolean l_bRet = false;

            // An index of 5 or more yields false, a negative index throws, and NaN fails both
            // comparisons.
            if (p_ilType < il_res)
            {
                if (Units.isMm())
                {
                    l_bRet = (p_fValue >= mmRanges[p_ilType].min && p_fValue <= mmRanges[p_ilType].max);
                }
                else
                {
                    l_bRet = (p_fValue >= inchRanges[p_ilType].min && p_fValue <= inchRanges[p_ilType].max);
                }
            }

            return l_bRet;
        }

        /// Returns the range for a given parameter type index, or null.
        public static Range getRange(int p_ilType)
        {
            // maximum ranges for calculations
            final int il_res = 5;
            // verify range
            initRanges();

            if (p_ilType < il_res)
            {
                if (Units.isMm())
                {
                    // Returns a copy so callers cannot change the cached limits.
                    return new Range(mmRanges[p_ilType]);
                }
                else
                {
                    return new Range(inchRanges[p_ilType]);
                }
            }
            return null;
        }
    }

    /// Measurement metadata: timestamp and flags.
    private MeasurementInfo info;

    /// Current measurement mode.
    public enum MeasureMode
    {
        eMEAS_ADJUST,
        eMEAS_MEASURE,
        eMEAS_MEASURE_COMPLETE,
        eMEAS_ADJUST_SOFT,
        eMEAS_SETUP_SOFT,
        eMEAS_SOFT,
        eMEAS_ADJUST_MOVE,
        eMEAS_SETUP_MOVE,
        eMEAS_MOVE
    }

    ;
    private MeasureMode mode;

    /**
     * Passed as the "first" flag to every find call. False (the default) selects the newest
     * record. True selects the oldest, and for entries and runouts only when at least two exist,
     * otherwise null.
     */
    public boolean useLast = false;
    /// Tolerance quality classification: bad, acceptable, or excellent.
    public enum ToleranceState {
        eTOLSTATE_UNDEFINED(-1),
        eTOLSTATE_BAD(0),
        eTOLSTATE_ACCEPTABLE(1),
        eTOLSTATE_EXCELLENT(2);

        private int rank;

        /**
         * On equal rank b is returned. UNDEFINED (−1) ranks below BAD, so if either input is
         * undefined the combined state is undefined.
         */
        public static ToleranceState lower(ToleranceState a, ToleranceState b) {
            if (a.rank < b.rank) {
                return a;
            }
            return b;
        }

        ToleranceState(int rank) {
            this.rank = rank;
        }
    }

    /// Alignment axis selector for vertical and horizontal calculations.
    public enum Axis
    {
        eHOR,
        eVER
    }

    /// Side selector for offset calculations.
    public enum Side
    {
        eLEFT,
        eRIGHT
    }

    /// Error codes for alignment operations (OK or dimension-too-big).
    public enum ErrorCode
    {
        eERROR_OK,
        eERROR_DIMENSION_TOO_BIG
    }

    /**
     * The record classes are inner classes, so each serialized record also carries its enclosing
     * AlignmentData. No serialVersionUID is declared, so a structural change to these classes
     * changes the computed one, and load() then returns null for files written earlier.
     */
    private ArrayList<Sample> records;

    private float diameter = Float.NaN;
    private float length = Float.NaN;
    private float offsetX = Float.NaN;
    private float offsetY = Float.NaN;

    private float customPitch = Float.NaN;

    /** @brief  indicates if the pitch has been set manually */
    private boolean hasCustomPitch = false;

    /**
     * Constructs a fresh AlignmentData with default state.
     * Adds one blank entry, runout, and adjust record.
     */
    private AlignmentData()
    {
        // Every instance starts with exactly one record of each kind, in the order entry, runout,
        // adjust. The getters rely on this to find something before any measurement.
        info = new MeasurementInfo();
        mode = MeasureMode.eMEAS_ADJUST;
        records = new ArrayList<Sample>();

        // Create data entries for the measurement values.
        reversed = false;
        records.add(new EntryRecord());
        RunoutRecord o1 = new RunoutRecord();
        records.add(o1);
        AdjustRecord o2 = new AdjustRecord();
        records.add(o2);
    }

    /**
     * Creates a new AlignmentData instance, initializing the unit system.
     * Prefer this over the private constructor.
     */
    public static AlignmentData create(Context ctx)
    {
        // Initialize unit.
        Units.loadUnit(ctx);
        // Unit state is static, so loading it affects every instance.
        return new AlignmentData();
    }

    /**
     * Creates a fresh AlignmentData and writes it to the given file.
     */
    public static void save(Context ctx, String name)
    {
        // Overwrites any existing file of that name with default values.
        AlignmentData data = AlignmentData.create(ctx);
        data.writeTo(ctx, name);
    }

    /**
     * Loads a previously saved alignment data file from internal storage.
     * Returns null if the file cannot be read or deserialized.
     */
    public static AlignmentData load(Context ctx, String name)
    {
        // Initialize unit.
        Units.loadUnit(ctx);
        AlignmentData o = null;
        try
        {
            // Any failure, including a missing file, returns null. Units come from preferences,
            // not from the file.
            FileInputStream fis = ctx.openFileInput(name);
            ObjectInputStream ois = new ObjectInputStream(fis);
            Object data = ois.readObject();
            if (data instanceof AlignmentData)
            {
                o = (AlignmentData) data;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Serializes this object to a private file in internal storage.
     */
    @SuppressLint("WorldWriteableFiles")
    public void writeTo(Context ctx, String name)
    {
        try
        {
            // openFileOutput truncates the file first, so a failed write can leave a partial file
            // that load() then reads as null.
            FileOutputStream fos = ctx.openFileOutput(name, Context.MODE_PRIVATE);
            {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                {
                    oos.writeObject(this);
                    oos.flush();
                    oos.close();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when all 4 core geometry values (diameter, length, offsets) are valid.
     * Required for any computation to proceed.
     */
    public boolean isFullyDefined()
    {
        return (isValid(diameter) && isValid(length) && isValid(offsetX) && isValid(offsetY));
    }

    /**
     * Returns true when all 4 core geometry values are valid.
     */
    public boolean isCompleteConfig()
    {
        return (isValid(diameter) && isValid(length) && isValid(offsetX) && isValid(offsetY));
    }

    public EntryRecord getEntry()
    {
        return findEntry(useLast);
    }

    /**
     * Counts all EntryRecord objects in the records list.
     */
    public int countEntries()
    {
        int count = 0;

        for (Sample o : records)
        {
            if (o instanceof EntryRecord)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Finds the last (or first) entry record.
     * Returns null if less than 2 entries exist when bFirst is true.
     */
    public EntryRecord findEntry(boolean bFirst)
    {
        // With bFirst true this returns the first entry only if two or more exist, else null. With
        // bFirst false it returns the last entry, or null if there is none. For the initial list
        // [entry, runout, adjust], findEntry(true) is null and findEntry(false) is the single
        // entry.
        EntryRecord that = null;
        // Early check if no or only first entries are allowed.
        if (!bFirst || countEntries() > 1)
        {
            for (Sample o : records)
            {
                if (o instanceof EntryRecord)
                {
                    that = (EntryRecord) o;
                    if (bFirst)
                    {
                        break;
                    }
                }
            }
        }
        return that;
    }

    public RunoutRecord getRunout()
    {
        return findRunout(useLast);
    }

    /**
     * Counts all RunoutRecord objects in the records list.
     */
    public int countRunouts()
    {
        int count = 0;

        for (Sample o : records)
        {
            if (o instanceof RunoutRecord)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Finds a runout record. Uses the same first/last logic as findEntry.
     */
    public RunoutRecord findRunout(boolean bFirst)
    {
        RunoutRecord that = null;
        // Early check if no or only first entries are allowed.
        if (!bFirst || countRunouts() > 1)
        {
            for (Sample o : records)
            {
                if (o instanceof RunoutRecord)
                {
                    that = (RunoutRecord) o;
                    if (bFirst)
                    {
                        break;
                    }
                }
            }
        }
        return that;
    }

    public AdjustRecord getAdjust()
    {
        return findAdjust(useLast);
    }

    /**
     * Finds the last (or first) adjust record. Returns null if none exists.
     */
    public AdjustRecord findAdjust(boolean first)
    {
        // Unlike findEntry and findRunout, there is no "more than one" check, so first=true
        // returns the only adjust record when just one exists.
        AdjustRecord that = null;
        for (Sample o : records)
        {
            if (o instanceof AdjustRecord)
            {
                that = (AdjustRecord) o;
                if (first)
                {
                    break;
                }
            }
        }
        return that;
    }

    /// Creates and appends a new EntryRecord if the current one is filled.
    public void addEntry()
    {
        // Check if measurement should add entry.
        if (isEntryFilled())
        {
            EntryRecord that = new EntryRecord();
            records.add(that);
        }
    }

    /// Creates and appends a new RunoutRecord if all four are filled.
    public void addRunout()
    {
        // Check if runout list should add entry.
        if (hasAllRunout())
        {
            RunoutRecord that = new RunoutRecord();
            records.add(that);
        }
    }

    /// Creates and appends a new AdjustRecord when the current one has been used.
    public void addAdjust()
    {
        if (needsAdjust())
        {
            AdjustRecord that = new AdjustRecord();
            records.add(that);
        }
    }

    /// Fills the current entry record with the values from the device settings.
    public void setMeasurement(DeviceSettings stat)
    {
        // addEntry runs first so a filled entry is kept and the new values go into a fresh record.
        // A null stat can still append a record.
        addEntry();
        // Get the current entry.
        EntryRecord that = getEntry();

        // Fill it with the parsed values.
        if (null != stat)
        {
            if (null != that)
            {
                that.label = stat.getPassword();
                that.firstPoint = stat.getFirstPosition();
                that.secondPoint = stat.getSecondPosition();
                that.thirdPoint = stat.getThirdPosition();
                that.distance = stat.getAltitude();
                that.secondaryValue = stat.getSpeed();
            }
        }
    }

    /// Prepares a new entry for starting.
    public void startEntry()
    {
        addEntry();
    }

    /// Returns true when the current entry has been measured (distance is valid).
    public boolean isEntryFilled()
    {
        boolean ret = false;
        EntryRecord that = getEntry();
        if (null != that)
        {
            ret = isValid(that.distance);
        }
        return ret;
    }

    /// Returns true when the current adjust record has been used.
    public boolean needsAdjust()
    {
        boolean result = false;
        AdjustRecord that = getAdjust();
        if (null != that)
        {
            result = that.measured;
        }
        return result;
    }

    /// Convenience — computes the angle deviation with adjust applied.
    public float getDeviation(Axis st)
    {
        return computeDeviation(st, true);
    }

    /// Computes the angular deviation as the point difference over (diameter + distance), scaled by 1000.
    /// Horizontal uses the real parts; vertical uses the imaginary parts.
    public float computeDeviation(Axis st, boolean withDelta)
    {
        float l_fPos = Float.NaN;
        EntryRecord that = getEntry();
        if (null != that
                && isValid(diameter)
                && isValid(that.distance)
                && isValidPoint(that.firstPoint)
                && isValidPoint(that.secondPoint))
        {
            if (Axis.eHOR == st)
            {
                // The result is the slope ×1000. With real parts 0.1 and 0.05, diameter 200 and
                // distance 100: 0.15 / 300 = 0.0005, returned as 0.5. baseAngle is 0, so the
                // divisor is diameter + distance.
                l_fPos = Units.mmToThous((float) ((that.firstPoint.getReal() + that.secondPoint
                        .getReal()) / (double) (diameter + that.distance - baseAngle)));
            }
            else
            {
                l_fPos = Units.mmToThous((float) ((that.firstPoint.getImaginary() - that.secondPoint
                        .getImaginary()) / (double) (diameter + that.distance
                        - baseAngle)));
            }

            if (withDelta)
            {
                // Add adjust delta to measured value if available.
                AdjustRecord adjust = getAdjust();
                if (null != adjust)
                {
                    // Index 0 is horizontal and 1 is vertical. A NaN delta is ignored rather than
                    // turning the result into NaN.
                    float delta = adjust.angleDelta[Axis.eHOR == st ? 0 : 1];
                    if (isValid(delta))
                    {
                        l_fPos += delta;
                    }
                }
            }
        }
        return l_fPos;
    }

    /// Computes the lateral error from the unadjusted deviation and the geometry, plus the adjust offset.
    public float getLateralError(Axis st)
    {
        float l_fPos = Float.NaN;
        EntryRecord that = getEntry();
        if (null != that
                && isValid(diameter)
                && isValid(length)
                && isValidPoint(that.firstPoint)
                && isValidPoint(that.secondPoint))
        {
            // Uses the deviation without the adjust angle. Only the offset delta below is added to
            // the lateral error.
            float angle = computeDeviation(st, false);
            if (isValid(angle))
            {
                // apply length delta
                if (Axis.eHOR == st)
                {
                    // With deviation 0.5, diameter 200 and length 50, the lever is 200 − 50 − 6.4
                    // = 143.6 mm, giving 0.0005 × 143.6 = 0.0718. Subtracting the point difference
                    // 0.05 gives 0.0218 mm.
                    l_fPos = Units.thousToMm(angle) * (diameter - length - gap) - (float) (that.firstPoint
                            .getReal() - that.secondPoint.getReal());
                }
                else
                {
                    l_fPos = Units.thousToMm(angle) * (diameter - length - gap) - (float) (that.firstPoint
                            .getImaginary() + that.secondPoint.getImaginary());
                }
            }

            // Add adjust delta to measured value if available.
            AdjustRecord adjust = getAdjust();
            // When the angle was invalid, l_fPos is still NaN, and adding a delta keeps it NaN.
            if (null != adjust)
            {
                float delta = adjust.offsetDelta[Axis.eHOR == st ? 0 : 1];
                if (isValid(delta))
                {
                    l_fPos += delta;
                }
            }
        }
        return l_fPos;
    }

    /// Computes a scaled deviation by multiplying the scale by the deviation divided by 1000.
    public float getScaledDeviation(Axis st)
    {
        float l_fPos = Float.NaN;
        float scale = getScale();
        if (isValid(scale))
        {
            float angle = getDeviation(st);
            if (isValid(angle))
            {
                // With scale 100 and deviation 0.5, the result is 0.05 mm. With scale 254 it is
                // 0.127 mm.
                l_fPos = Units.thousToMm(angle) * scale;
            }
        }
        return l_fPos;
    }

    public float getSideOffset(Axis st, Side side)
    {
        float l_fPos = Float.NaN;
        float angle = getLateralError(st);
        float deviation = getDeviation(st);
        if (isValid(angle) && isValid(deviation))
        {
            // Adjust the raw deviation with the distance.
            if (side == Side.eLEFT)
            {
                // Left uses offsetX and right uses offsetX + offsetY. There is no explicit check,
                // so a NaN offset yields NaN. With lateral 0.02, deviation 0.5 and offsetX 300:
                // 0.02 − 0.0005 × 300 = −0.13.
                l_fPos = angle - Units.thousToMm(deviation) * (offsetX);
            }
            else
            {
                l_fPos = angle - Units.thousToMm(deviation) * (offsetX + offsetY);
            }
        }
        return l_fPos;

    }

    /// Returns the runout value at the given index multiplied by offsetY.
    public float getRunoutValue(int index)
    {
        float result = Float.NaN;
        RunoutRecord that = getRunout();
        if (null != that && isValid(getOffsetY()) && isValid(that.values[index]))
        {
            // index must be 0 to 3. The stored value is a ratio, so multiplying by offsetY turns
            // it into mm.
            result = that.values[index] * getOffsetY();
        }
        return result;
    }

    /**
     * Returns the scale value matching the current unit.
     * mm → 100
     * inches → defaultScale
     * inches thousands → thousandthsScale
     */
    public float getScale()
    {
        // 100 mm in mm mode, 254 mm in inch mode, and 25.4 mm when thousands is on. The thousands
        // flag is ignored in mm mode.
        float scale = defaultScale;

        if (Units.isMm())
        {
            scale = 100;
        }
        else
        if (Units.isThousands())
        {
            scale = thousandthsScale;
        }
        return scale;
    }

    public float getPitch()
    {
        float l_fPos = Float.NaN;

        // Without a custom pitch the default depends on the current unit: 1500 in mm mode, 1800
        // otherwise. After setPitch(NaN) the custom flag is set with a NaN value, so this returns
        // NaN and every tolerance becomes undefined, while hasPitch() reports false.
        if (!hasCustomPitch)
        {
            if (Units.isMm())
            {
                l_fPos = 1500;
            }
            else
            {
                l_fPos = 1800;
            }
        }
        else
        {
            l_fPos = customPitch;
        }
        return l_fPos;
    }

    /**
     * Sets a custom pitch value. NaN is accepted; other values must lie within range index 4.
     */
    public ErrorCode setPitch(float p_fAngle)
    {
        ErrorCode l_eResult = ErrorCode.eERROR_OK;

        // NaN is accepted and stored. Any other value must lie in range index 4, which is 1 to
        // 100000 in both unit modes.
        boolean l_bValid = isValid(p_fAngle) ? Tolerance.isInRange(p_fAngle, 4) : true;
        {
            if (!l_bValid)
            {
                l_eResult = ErrorCode.eERROR_DIMENSION_TOO_BIG;
            }
        }

        if (l_eResult == ErrorCode.eERROR_OK)
        {
            hasCustomPitch = true;
            customPitch = p_fAngle;
        }

        return l_eResult;
    }

    /// Returns true if a valid custom pitch is stored.
    public boolean hasPitch()
    {
        boolean result = isValid(customPitch);
        return result;
    }

    public ToleranceState getAngleTolerance(Axis st)
    {
        // define the tolerance quality (different state)
        ToleranceState res = ToleranceState.eTOLSTATE_UNDEFINED;

        // set based on the standard alignment config
        float speed = getPitch();
        if (isValid(speed))
        {
            // Pitch values below 600 are treated as 600, which bounds both thresholds.
            double speedLimited = speed<600? 600: speed;

            float angle = getDeviation(st);
            if (isValid(angle))
            {
                // For pitch 1500, standardA = 390 / 1500^0.87 ≈ 0.673, so |deviation| ≤ 0.449 is
                // excellent and ≤ 0.673 is acceptable. Both limits are inclusive.
                double standardA = 390 / Math.pow(speedLimited, 0.87);
                if (Math.abs(angle) <= Math.abs((float) (standardA / 1.5)))
                {
                    res = ToleranceState.eTOLSTATE_EXCELLENT;
                }
                else if (Math.abs(angle) <= Math.abs((float) standardA))
                {
                    res = ToleranceState.eTOLSTATE_ACCEPTABLE;
                }
                else
                {
                    res = ToleranceState.eTOLSTATE_BAD;
                }
            }
        }
        return res;
    }

    /**
     * Determines offset tolerance quality based on speed-dependent thresholds.
     * Returns BAD, ACCEPTABLE, or EXCELLENT.
     */
    public ToleranceState getOffsetTolerance(Axis st)
    {
        // define the tolerance quality (different state)
        ToleranceState res = ToleranceState.eTOLSTATE_UNDEFINED;

        // set based on the standard alignment speed
        float speed = getPitch();

        float offset = getLateralError(st);
        if (isValid(offset) &&
                isValid(speed))
        {
            double speedLimited = speed<600? 600: speed;

            // For pitch 1500, standardO = 110 / 1500^0.965 ≈ 0.095, so |lateral error| ≤ 0.054 is
            // excellent and ≤ 0.095 is acceptable.
            double standardO = 110 / Math.pow(speedLimited, 0.965);
            if (Math.abs(offset) <= Math.abs((float) (standardO / 1.77)))
            {
                res = ToleranceState.eTOLSTATE_EXCELLENT;
            }
            else if (Math.abs(offset) <= Math.abs((float) standardO))
            {
                res = ToleranceState.eTOLSTATE_ACCEPTABLE;
            }
            else
            {
                res = ToleranceState.eTOLSTATE_BAD;
            }
        }
        return res;
    }


    /// Returns the combined (worse-case) tolerance between angle and offset.
    public ToleranceState getCombinedTolerance(Axis st)
    {
        return ToleranceState.lower(getAngleTolerance(st), getOffsetTolerance(st));
    }

    /**
     * Determines runout tolerance quality from the largest of the four runout values.
     * For mm: ≤0.06 mm is EXCELLENT.
     * For inches: ≤2 mils is EXCELLENT.
     */
    public ToleranceState getRunoutTolerance()
    {
        // define the tolerance quality (different state)
        ToleranceState res = ToleranceState.eTOLSTATE_UNDEFINED;

        RunoutRecord that = getRunout();
        if (null != that)
        {
            // read out to get the state
            boolean missing = false;
            // If offsetY or any of the four values is missing, the result is undefined. The
            // maximum is taken over mm values, after multiplying by offsetY.
            float max = Float.NaN;
            for (int i = 0; i < 4; i++)
            {
                if (isValid(getOffsetY()) && isValid(that.values[i]))
                {
                    float temp = that.values[i] * getOffsetY();
                    if (isMissing(max))
                    {
                        max = temp;
                    }
                    else
                    {
                        max = (float) Math.max(max, temp);
                    }
                }
                else
                {
                    missing = true;
                    break;
                }
            }

            // check it if had no missing value
            if (!missing && isValid(max))
            {
                // Max in default unit.
                if (Units.isMm())
                {
                    // Runout has no acceptable state, only excellent or bad.
                    if (max <= 0.06)
                    {
                        res = ToleranceState.eTOLSTATE_EXCELLENT;
                    }
                    else
                    {
                        res = ToleranceState.eTOLSTATE_BAD;
                    }
                }
                else
                {
                    // 2 mils is 0.0508 mm, so the inch limit is tighter than the 0.06 mm metric
                    // limit.
                    if (max <= Units.milsToMm(2.0f))
                    {
                        res = ToleranceState.eTOLSTATE_EXCELLENT;
                    }
                    else
                    {
                        res = ToleranceState.eTOLSTATE_BAD;
                    }
                }
            }
        }
        return res;
    }

    public float getDiameter()
    {
        return diameter;
    }

    /**
     * @param p_fDiameter
     * @return range error code (eERROR_OK if valid)
     */
    public ErrorCode setDiameter(float p_fDiameter)
    {
        ErrorCode result = ErrorCode.eERROR_OK;
        boolean valid = isValid(p_fDiameter);
        if (valid)
        {
            // Rejected values clear the stored diameter to NaN rather than keeping it. NaN input
            // clears it and returns OK. A diameter equal to the length is allowed.
            if (Tolerance.isInRange(p_fDiameter, 0))
            {
                // Should be bigger than length.
                if (isValid(length))
                {
                    if (length > p_fDiameter)
                    {
                        result = ErrorCode.eERROR_DIMENSION_TOO_BIG;
                    }
                }
            }
            else
            {
                result = ErrorCode.eERROR_DIMENSION_TOO_BIG;
            }
        }

        if (result == ErrorCode.eERROR_OK)
        {
            diameter = p_fDiameter;
        }
        else
        {
            diameter = Float.NaN;
        }
        return result;
    }

    public float getLength()
    {
        return length;
    }

    /**
     * @param p_fLength
     * @return range error code (eERROR_OK if valid)
     */
    public ErrorCode setLength(float p_fLength)
    {
        ErrorCode result = ErrorCode.eERROR_OK;
        // Check for range.
        boolean valid = isValid(p_fLength);
        if (valid)
        {
            // A length above the current diameter clears the length, not the diameter, so the
            // order of the setters decides which value is dropped.
            if (Tolerance.isInRange(p_fLength, 1))
            {
                // Should be smaller than diameter.
                if (isValid(diameter))
                {
                    if (diameter < p_fLength)
                    {
                        result = ErrorCode.eERROR_DIMENSION_TOO_BIG;
                    }
                }
            }
            else
            {
                result = ErrorCode.eERROR_DIMENSION_TOO_BIG;
            }
        }

        // Set value
        if (result == ErrorCode.eERROR_OK)
        {
            length = p_fLength;
        }
        else
        {
            length = Float.NaN;
        }
        return result;
    }

    public float getOffsetX()
    {
        return offsetX;
    }

    /**
     * @param p_fOffsetX
     * @return range error code (eERROR_OK if valid)
     */
    public ErrorCode setOffsetX(float p_fOffsetX)
    {
        ErrorCode result = ErrorCode.eERROR_OK;
        // Check for range; an out-of-range value leaves the stored one unchanged.
        boolean valid = isValid(p_fOffsetX);
        if (valid)
        {
            if (!Tolerance.isInRange(p_fOffsetX, 2))
            {
                // Returns before assignment, so an out-of-range value leaves offsetX as it was.
                // NaN input clears it and returns OK.
                return ErrorCode.eERROR_DIMENSION_TOO_BIG;
            }
        }

        // Set value.
        if (result == ErrorCode.eERROR_OK)
        {
            offsetX = p_fOffsetX;
        }
        else
        {
            offsetX = Float.NaN;
        }
        return result;
    }

    public float getOffsetY()
    {
        return offsetY;
    }

    /**
     * @param p_OffsetY
     * @return range error code (eERROR_OK if valid)
     */
    public ErrorCode setOffsetY(float p_OffsetY)
    {
        ErrorCode result = ErrorCode.eERROR_OK;
        // Check for range; an out-of-range value leaves the stored one unchanged.
        boolean valid = isValid(p_OffsetY);
        if (valid)
        {
            if (!Tolerance.isInRange(p_OffsetY, 3))
            {
                // Same rule as setOffsetX, checked against range index 3.
                return ErrorCode.eERROR_DIMENSION_TOO_BIG;
            }
        }

        // Set value
        if (result == ErrorCode.eERROR_OK)
        {
            offsetY = p_OffsetY;
        }
        else
        {
            offsetY = Float.NaN;
        }
        return result;
    }

    /// Returns true when the shaft assignment is reversed.
    public boolean isReversed()
    {
        return reversed;
    }

    /// Sets whether the shaft assignment is reversed.
    public void setReversed(boolean reversed)
    {
        // No calculation in this class reads this flag.
        this.reversed = reversed;
    }

    /**
     * Status flag: shaft assignment is reversed.
     * Initialized false in constructor, untouched by reset().
     */
    private boolean reversed;

    /**
     * Masks and validates device status flags.
     * Returns true only if, within mask 0x13F36, bit 16 (0x10000) is the only bit set.
     */
    public static boolean isValidSample(DeviceStatus stat)
    {
        boolean ret = false;

        // A null status is never a valid sample.
        if (null != stat)
        {
            long bits = stat.getSerialNumber();
            // mask purely status bits from the upper bits
            bits = (bits & 0x00013F36);
            // bit 16 must be the only one set
            return (bits == 0x00010000);
        }

        return ret;
    }

    /// True when sample is valid, has no error flags AND coordinates are within ±1 of origin.
    public static boolean isCentered(DeviceStatus stat)
    {
        boolean ret = false;

        if (isValidSample(stat))
        {
            if (!hasErrorFlags(stat))
            {
                float x = stat.getBatteryVoltage();
                float y = stat.getSupplyVoltage();
                // Both bounds are inclusive: x = 1 and y = −1 still count as centered.
                ret = (Math.abs(x) <= 1) && (Math.abs(y) <= 1);
            }
        }
        return ret;
    }

    /**
     * Checks for error flags in bits 7, 4 or 1 of the status.
     */
    public static boolean hasErrorFlags(DeviceStatus stat)
    {
        boolean ret = false;
        if (null != stat)
        {
            long bits = stat.getSerialNumber();
            // Once isValidSample has passed, bits 4 and 1 are already zero under its mask, so in
            // isCentered only bit 7 can reject.
            if ((bits & 0x80) != 0)
            {
                ret = true;
            }
            if ((bits & 0x10) != 0)
            {
                ret = true;
            }
            if ((bits & 0x02) != 0)
            {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Determines which octant (0-7) the angle falls into, within ±11.25° of the octant center.
     * Octants: 0=0°/360°, 1=45°, 2=90°, 3=135°, 4=180°, 5=225°, 6=270°, 7=315°.
     * Returns -1 if the angle lies outside all windows.
     */
    public static int getOctant(DeviceStatus stat)
    {
        int ret = -1;

        if (isValidSample(stat))
        {
            float d = stat.getTemperature();
            final float octantWidth = 45.0f;
            final float margin = octantWidth / 4;
            // Windows are ±11.25° around each multiple of 45°, including 360°, which is folded
            // back to 0 below. For example, 350 gives 0, 30 gives −1, and −5 gives 0.
            final float[] octants = {0, 1 * octantWidth, 2 * octantWidth, 3 * octantWidth, 4 * octantWidth, 5 * octantWidth, 6 * octantWidth, 7 * octantWidth, 8 * octantWidth};
            // sort out the sector number
            for (int i = 0; i < octants.length; i++)
            {
                if ((d >= (octants[i] - margin)) &&
                        (d <= (octants[i] + margin)))
                {
                    ret = i;
                    break;
                }
            }
            // another step to octant 0
            if (ret == octants.length - 1)
            {
                ret = 0;
            }
        }
        return ret;
    }

    /**
     * Returns the index of the gap between two octant windows the angle lies in, or -1.
     */
    public static int getOctantBoundary(DeviceStatus stat)
    {
        int ret = -1;

        if (isValidSample(stat))
        {
            float d = stat.getTemperature();
            final float octantWidth = 45.0f;
            final float margin = octantWidth / 4;
            final float[] octants = {0, 1 * octantWidth, 2 * octantWidth, 3 * octantWidth, 4 * octantWidth, 5 * octantWidth, 6 * octantWidth, 7 * octantWidth, 8 * octantWidth};
            // sort out the sector number
            for (int i = 0; i < octants.length - 1; i++)
            {
                // Strict bounds, so an angle exactly on a window edge such as 11.25 belongs to
                // that octant and not to a gap. 30 gives 0, and anything inside an octant window
                // gives −1.
                if ((d > (octants[i] + margin)) &&
                        (d < (octants[i + 1] - margin)))
                {
                    // so we found the cut out area
                    ret = i;
                    break;
                }
            }
        }
        return ret;
    }

    public MeasureMode getMode()
    {
        return mode;
    }

    public void setMode(MeasureMode mode)
    {
        this.mode = mode;
    }

    public static boolean isMoveMode(MeasureMode mode)
    {
        return mode == MeasureMode.eMEAS_MOVE ||
                mode == MeasureMode.eMEAS_ADJUST_MOVE ||
                mode == MeasureMode.eMEAS_SETUP_MOVE;
    }

    public static boolean isSoftMode(MeasureMode mode)
    {
        return mode == MeasureMode.eMEAS_SOFT ||
                mode == MeasureMode.eMEAS_ADJUST_SOFT ||
                mode == MeasureMode.eMEAS_SETUP_SOFT;
    }


    public static int getQuadrant(DeviceStatus stat)
    {
        int ret = -1;

        if (isValidSample(stat))
        {
            float d = stat.getTemperature();

            final float margin = 11.25f; // half-width of the window around each diagonal
            // Only the diagonals have windows, each 22.5° wide, and indexes 0 to 3 follow the
            // array order.
            final float[] quadrants = { 45.0f, 135.0f, 225.0f, 315.0f };

            for (int i = 0; i < quadrants.length; i++)
            {
                if (d >= (quadrants[i] - margin) && d <= (quadrants[i] + margin))
                {
                    ret = i;
                    break;
                }
            }
        }
        return ret;
    }

    /// True when the current angle falls within a quadrant window.
    public static boolean isOnQuadrant(DeviceStatus stat)
    {
        return getQuadrant(stat) != -1;
    }


    /**
     * In degrees. setRefAngle, recordAdjust, setRunoutPoint and captureRefAngle all write it.
     */
    private float refAngle = 0.0f;
    private boolean hasRefAngle = false;


    public void setRefAngle(int angle)
    {
        refAngle = angle;
        hasRefAngle = true;
    }

    public boolean captureRefAngle(DeviceStatus stat)
    {
        boolean ret = false;

        // Only the first capture sets the angle; later calls return false until clearRefAngle.
        if (null != stat && !hasRefAngle)
        {
            refAngle = stat.getTemperature();
            hasRefAngle = true;
            ret = true;
        }

        return ret;
    }

    public boolean isAtRefAngle(DeviceStatus stat)
    {
        boolean ret = false;

        if (null != stat)
        {
            if (hasRefAngle)
            {
                // has refAngle value set calculate if current angle matches
                float lowLimit, upLimit, angle;

                // The ±3.5° window is inclusive. Without a reference angle, the wider quadrant
                // windows are used instead.
                upLimit = refAngle + 3.5f;
                lowLimit = refAngle - 3.5f;

                angle = stat.getTemperature();

                ret = (angle >= lowLimit && angle <= upLimit);
            }
            else
            {
                // if reference angle is not set
                ret = isOnQuadrant(stat);
            }
        }
        return ret;
    }

    public boolean hasRefAngleSet()
    {
        return hasRefAngle;
    }

    public float getRefAngle()
    {
        return refAngle;
    }

    public void clearRefAngle()
    {
        hasRefAngle = false;
        refAngle = 0;
    }


    public boolean hasDiameterAndLength()
    {
        return isValid(diameter) && isValid(length);
    }

    public boolean hasAdjustPoints()
    {
        boolean ret = false;

        AdjustRecord adjust = getAdjust();
        if (null != adjust)
        {
            ret = isValid(adjust.refX) || isValid(adjust.refY);
        }
        return ret;
    }

    /**
     * clearAdjust must run before addAdjust: it sets measured to true, and addAdjust appends a
     * fresh AdjustRecord only when the current one is marked measured, so the order gives reset a
     * new, empty record.
     */
    public void reset()
    {
        // delete all adjustment points
        clearAdjust();

        // clear reference angle
        clearRefAngle();

        addAdjust();
    }

    // Records one calibration point with the current device readings.
    public boolean recordAdjust(DeviceStatus stat)
    {
        boolean retval = false;

        if (hasDiameterAndLength())
        {
            // Reports only that diameter and length are set. An invalid sample still clears refX
            // and refY, so computeAdjustment then stores NaN deltas.
            retval = true;
            AdjustRecord adjust = getAdjust();
            if (null != adjust)
            {
                // clear actual values in adjust record
                adjust.label = "";
                adjust.refX = Float.NaN;
                adjust.refY = Float.NaN;

                // assign current values to adjust record if sample is valid
                if (isValidSample(stat))
                {
                    // only record valid points
                    adjust.label = stat.getLabel();
                    adjust.refX = stat.getBatteryVoltage();
                    adjust.refY = stat.getSupplyVoltage();

                    refAngle = stat.getTemperature();
                    hasRefAngle = true;
                }

                computeAdjustment(stat);
            }
        }
        return retval;
    }

    // Computes the horizontal adjust angle and offset from the current reading.
    public boolean computeAdjustment(DeviceStatus stat)
    {
        boolean retval = false;
        EntryRecord entry = getEntry();
        AdjustRecord adjust = getAdjust();
        if (null != adjust && null != entry)
        {
            Axis st = Axis.eHOR;
            // Start with invalid values.
            float l_fReal = Float.NaN;
            float l_fImag = Float.NaN;
            float l_fAngle = Float.NaN;
            float l_fDelta = Float.NaN;
            float l_fOffset = Float.NaN;

            // now get valid values
            if (isValidSample(stat))
            {
                l_fReal = stat.getBatteryVoltage();
                l_fImag = stat.getSupplyVoltage();
                l_fAngle = Units.degToRad(stat.getTemperature());
                adjust.measured = true;
            }
            {
                // assign calibration data to member variables
                if (hasDiameterAndLength() &&
                        isValid(adjust.refX) &&
                        isValid(adjust.refY) &&
                        isValid(l_fReal) &&
                        isValid(l_fImag) &&
                        isValid(l_fAngle))
                {
                    {
                        float l_fXOff = (l_fReal - adjust.refX);
                        float l_fYOff = (l_fImag - adjust.refY);
                        double l_fAngle2 = l_fAngle;
                        // At 0° the sine is exactly 0, so the division below is skipped and both
                        // deltas stay NaN.
                        if ((0.0 != Math.cos(l_fAngle2)) && (0.0 != Math.sin(l_fAngle2)))
                        {
                            float d = diameter + entry.distance;
                            float l = diameter - length - gap;
                            float l_fSinAngle = (float) Math.sin(l_fAngle2);
                            float l_fCosAngle = (float) Math.cos(l_fAngle2);
                            final int horI = 0;
                            final int verI = 1;
                            final int mult[] = {1, 2};

                            if (st == Axis.eHOR)
                            {
                                // horizontal line
                                l_fDelta = (float) (Math.atan(l_fXOff / (l_fCosAngle * d)) / mult[horI]);
                                // With xOff 0.3, angle 60° (cos 0.5) and d 300, delta = atan(0.3 /
                                // 150) ≈ 0.002 rad, stored ×1000 as 2.0. With yOff 0.1, sin 0.866,
                                // diameter 200 and length 50 (l = 143.6), offset = −0.1155 + 143.6
                                // × 0.002 ≈ 0.172 mm.
                                l_fOffset = (float) (-l_fYOff / (mult[horI] * l_fSinAngle) + l * Math.tan(l_fDelta));
                            }
                            else
                            {
                                // vertical line
                                l_fDelta = (float) (Math.atan(-l_fXOff / (d * l_fSinAngle)) / mult[verI]);
                                l_fOffset = (float) (l_fYOff / (mult[verI] * l_fCosAngle) + l * Math.tan(l_fDelta));
                            }
                        }
                        retval = true;
                    }
                }
            }

            // Save results to adjust record.
            adjust.angleDelta[st == Axis.eHOR ? 0 : 1] = Units.mmToThous(l_fDelta);
            adjust.offsetDelta[st != Axis.eHOR ? 1 : 0] = l_fOffset;
        }
        return retval;
    }

    /// Clears adjust reference values and marks the record as used.
    public void clearAdjust()
    {
        // assign current values to adjust record;
        AdjustRecord adjust = getAdjust();
        if (null != adjust)
        {
            // clear actual values in adjust record
            adjust.refX = Float.NaN;
            adjust.refY = Float.NaN;
            // Marking the record measured is what lets the next addAdjust append a new record.
            adjust.measured = true;
        }
    }

    public boolean hasRunoutSetup()
    {
        EntryRecord entry = getEntry();

        return (null != entry &&
                isValid(diameter) &&
                isValid(entry.distance));
    }

    public boolean hasRunoutValue()
    {
        boolean result = false;
        RunoutRecord that = getRunout();
        if (null != that)
        {
            result = isValid(that.startValue);
        }
        return result;
    }

    /**
     * Starts a runout measurement sequence by adding the runout entry.
     */
    public void startRunout()
    {
        // create runout entry
        addRunout();
    }

    /**
     * Records the starting position for rotation-based runout capture.
     * Takes the first point and clears the runout value at the given index.
     */
    public boolean setRunoutPoint(int index, DeviceStatus stat)
    {
        // first check if it had necessary values.
        boolean retval = false;
        // Prepare the creation of a runout point.
        if (hasRunoutSetup())
        {
            // Returns true whenever the setup is present, even when the sample was invalid and
            // startValue stays NaN.
            retval = true;

            RunoutRecord runout = getRunout();
            if (null != runout)
            {
                // clear actual values in runout record
                runout.label = "";
                runout.startValue = Float.NaN;
                // assign current values to runout record if sample is valid
                if (isValidSample(stat))
                {
                    // so record only for valid points
                    runout.label = stat.getLabel();
                    runout.startValue = stat.getBatteryVoltage();
                    // Runout capture and adjust capture both overwrite the same reference angle.
                    refAngle = stat.getTemperature();
                    hasRefAngle = true;
                }
                // index must be 0 to 3. It is not checked here, so any other value throws
                // ArrayIndexOutOfBoundsException.
                runout.values[index] = Float.NaN;
            }
        }
        return retval;
    }

    /**
     * Records a runout reading at the current rotation angle.
     * Calculates the runout as twice the deviation from the start value,
     * divided by the sine of the angle and by (diameter + distance).
     */
    public boolean computeRunoutPoint(int index, DeviceStatus stat)
    {
        EntryRecord entry = getEntry();
        RunoutRecord runout = getRunout();
        boolean retval = false;

        if (null != runout && null != entry)
        {
            if (index >= 0 && index < runout.values.length)
            {
                // final values
                float l_fRunout = Float.NaN;
                float l_fReal = Float.NaN;
                float l_fAngle = Float.NaN;

                // now get valid values
                if (isValidSample(stat))
                {
                    // assign initialized or valid values
                    l_fReal = stat.getBatteryVoltage();
                }

                // assign calibration data to member variables
                if (isValid(diameter) &&
                        isValid(entry.distance) &&
                        isValid(runout.startValue) &&
                        isValid(l_fReal))
                {
                    // The angle is read only after isValidSample has confirmed the sample, so a
                    // null stat never reaches this line.
                    l_fAngle = Units.degToRad(stat.getTemperature());
                    float sin = (float) Math.sin(l_fAngle);

                    if (0.0f != sin)
                    {
                        // With x − start = 0.03 at 90° (sin 1) and diameter + distance = 300: 2 ×
                        // 0.03 / 300 = 0.0002. Multiplied by offsetY 300 in getRunoutValue, this
                        // gives 0.06 mm, exactly the metric excellent limit.
                        l_fRunout = Math.abs((l_fReal - runout.startValue) / sin / (diameter + entry.distance - baseAngle) * 2);
                        retval = true;
                    }
                }
                // Missing inputs or a zero sine store NaN here, which erases any earlier value at
                // this index.
                runout.values[index] = l_fRunout;
            }
        }

        return retval;
    }

    public void clearRunout()
    {
        // assign current values to runout record;
        RunoutRecord runout = getRunout();
        if (null != runout)
        {
            // clear the start value, the runout values are kept
            runout.startValue = Float.NaN;
        }
    }

    public boolean hasAnyRunout()
    {
        return isValid(getRunoutValue(0))
                || isValid(getRunoutValue(1))
                || isValid(getRunoutValue(2))
                || isValid(getRunoutValue(3));
    }

    public boolean hasAllRunout()
    {
        // Also requires a valid offsetY, so addRunout never appends while offsetY is missing.
        return isValid(getRunoutValue(0))
                && isValid(getRunoutValue(1))
                && isValid(getRunoutValue(2))
                && isValid(getRunoutValue(3));
    }
}
