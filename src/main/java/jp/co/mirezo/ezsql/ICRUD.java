/*
 * Persistence operations a record offers: insert, update, save, delete, and single and bulk
 * loading.
 */
package jp.co.mirezo.ezsql;

import java.util.ArrayList;

public interface ICRUD {
    boolean insert();
    boolean update();
    boolean save();
    boolean delete();
    void load();
    <E extends AbstractRecord> ArrayList<E> loadAll();
}
