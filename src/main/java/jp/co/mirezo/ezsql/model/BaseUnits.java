package jp.co.mirezo.ezsql.model;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import jp.co.mirezo.ezsql.AbstractRecord;
import jp.co.mirezo.ezsql.Connection;
import jp.co.mirezo.ezsql.FieldType;

/**
 * Model for basic units, e.g. degrees from a minimum (0) to a maximum (360) with a given
 * interval, displayed with a format such as '###0.0', '###0.##' or '###0.00#'.
 */
public class BaseUnits extends AbstractRecord {
    public static final String KEY_NAME = "unit_name";
    public static final String KEY_MIN = "unit_min";
    public static final String KEY_MAX = "unit_max";
    public static final String KEY_INTERVAL = "unit_interval";
    /**
     * This field is not among the mapped columns, so it is not stored with the record.
     */
    public String format = "###0.0";
    /**
     * Intervals are stored in hundredths. For example, 0.5 is stored as 50.
     */
    public static long FACTOR_OUT = 100;

    public static String TABLE_NAME = "units";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public BaseUnits() {
        super();
    }
    public BaseUnits(Connection db) {
        super(db);
    }

    public BaseUnits(Connection db, long min, long max, float interval) {
        this(db);
        this.setData(min, max, interval);
    }

    public BaseUnits(Connection db, long min, long max, float interval, String format) {
        this(db, min, max, interval);
        this.setFormat(format);
    }

    public void setName(String name){
        getStore().put(KEY_NAME, name);
    }

    public String getName() {
        return this.getStore().getAsString(KEY_NAME);
    }

    public void setData(long min, long max, float interval) {
        this.setMin(min);
        this.setMax(max);
        // The cast truncates. For example, 0.125 becomes 12 and 0.004 becomes 0.
        this.setInterval((long) (FACTOR_OUT*interval));
    }

    public void setMin(long min) {
        getStore().put(KEY_MIN, min);
    }

    public long getMin() {
        return this.getStore().getAsLong(KEY_MIN);
    }

    public void setMax(long max) {
        getStore().put(KEY_MAX, max);
    }

    public long getMax() {
        return this.getStore().getAsLong(KEY_MAX);
    }

    /**
     * Ex. 5 will equal 0.05, 50 will equal 0.50, 1 will equal 0.01 and so on.
     */
    public void setInterval(long interval) {
        getStore().put(KEY_INTERVAL, interval);
    }

    /**
     * This returns the stored hundredths, not the value given to setData. For example, 0.5 comes
     * back as 50.0.
     */
    public float getInterval() {
        return this.getStore().getAsLong(KEY_INTERVAL);
    }

    public void setFormat(String f) {
        this.format = f;
    }

    public String getFormat() {
        return this.format;
    }

    /**
     * For example, min 0, max 360 and interval 0.5 give steps = 36000 / 50 = 720, which yields 721
     * strings from "0.0" to "360.0". With min 0, max 1 and interval 0.3, steps = 100 / 30,
     * truncated to 3, which gives 0, 0.3, 0.6 and 0.9. An interval of 0, such as 0.004 truncated
     * by setData, gives just the minimum.
     */
    public String[] getRange() {
        DecimalFormat oneDigit = new DecimalFormat(this.format);
        ArrayList<String> list = new ArrayList<String>();
        int steps = this.getInterval() == 0 ? 0 : (int) ((int) ((this.getMax()*FACTOR_OUT)-(this.getMin()*FACTOR_OUT)) / this.getInterval());
        for(float i=0; i<=steps; i+=1f) {
            // A float divided by a long gives a float, so 50 / 100 is 0.5, not 0.
            list.add(oneDigit.format(this.getMin()+((this.getInterval()/FACTOR_OUT)*i)));
        }

        return list.toArray(new String[]{});
    }

    @Override
    public void setup(LinkedHashMap<String, FieldType> columns) {
        columns.put(KEY_NAME, FieldType.TEXT);
        columns.put(KEY_MIN, FieldType.LONG);
        columns.put(KEY_MAX, FieldType.LONG);
        columns.put(KEY_INTERVAL, FieldType.LONG);
    }
}
