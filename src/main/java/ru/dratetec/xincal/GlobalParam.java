/*
 * Holds menu data in static fields, so every instance, and any code that reads the fields
 * directly, sees the same lists. The item and group lists also have instance setters and getters
 * that write and read those same static fields.
 */
package ru.dratetec.xincal;

import java.util.ArrayList;
import java.util.Map;

public class GlobalParam {

    public static ArrayList<Map<String, Object>> datazakaz;
    public static ArrayList<Map<String, Object>> dataitem;
    public static ArrayList<Map<String, String>> datagroup;
    public static String[] globalzakazheader;
    public static String[] globalzakazlist;
    public static String numzakaz;
    public static int[] globalcount;

    // Методы установки глобальных переменных
    public void setItemArray(ArrayList<Map<String, Object>> n) {
        // The field is static, so assigning through this instance replaces the list for every
        // holder, not just for this object.
        this.dataitem = n;
    }

    public void setGroupArray (ArrayList<Map<String, String>> n ){
        this.datagroup = n;
    }

    // Методы через которые получаем доступ к глобальным переменным
    public ArrayList<Map<String, Object>> getItemArray() {
        return dataitem;
    }

    public ArrayList<Map<String, String>> getGroupArray() {
        return datagroup;
    }
}
