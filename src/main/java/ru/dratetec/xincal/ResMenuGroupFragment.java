/*
 * Lists menu groups by name and reports the tapped group's id and isbl flag to the host activity.
 * onActivityCreated takes the parsed list from GlobalParam.datagroup when it is present. Otherwise
 * it reads the first line of the private file "menugroupresult" and parses it with
 * XMLResaltParser. The result is then stored back in GlobalParam.datagroup, so later instances
 * skip the file. The host must implement onItemClickListener, because onAttach casts to it.
 */
package ru.dratetec.xincal;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

public class ResMenuGroupFragment extends ListFragment {
    String XMLresult;
    String XMLtestgroup;
    String XMLitem;
    int groupsid;
    ArrayList<Map<String, String>> groupMaps;
    ArrayList<Map<String, String>> data;
    Map<String, String> item;
    final String MENUGROUPFILE = "menugroupresult";
    String XMLgroup = "";
    String fileLine;
    onItemClickListener listener;
    private static final String KEY_GROUPID = "group_id";
    private static final String KEY_GROUPNAME = "group_name";
    private static final String KEY_GROUPS = "groups";
    private static final String KEY_GROUP = "group";
    private static final String KEY_GROUPBL = "isbl";
    private static final String KEY_ITEMBLB = "bl_bool";
    private static final String KEY_ITEMBLG = "bl_group";
    String keygroupid;
    String keygroupname;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The instance is retained across configuration changes, so fields such as data survive a
        // rotation.
        setRetainInstance(true);

        data = GlobalParam.datagroup;
        if(data==null){
            XMLResaltParser xp = new XMLResaltParser();

            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(
                        getActivity().openFileInput(MENUGROUPFILE)));
                // Only the first line is read, so the file must hold the whole group XML on a
                // single line.
                fileLine=br.readLine();
                br.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If the file is missing or unreadable, fileLine is never assigned and the parser is
            // given null.
            XMLgroup = fileLine;

            data = xp.resultGroupParser(XMLgroup);
            GlobalParam.datagroup = data;}
        // Ключи и экраны, которые получают данные
        String[] from = {"group_name"};
        int[] to = new int[] { R.id.menugroupe_name };

        SimpleAdapter sa = new SimpleAdapter(getActivity(), data,
                R.layout.group_item_small, from, to);
        setListAdapter(sa);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.resmenugroupfragment, null);

        return v;
    }


    public interface onItemClickListener{
        public void itemClick(int groupsid, int gisbl);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        listener = (onItemClickListener) activity;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // group_id and isbl are both parsed as integers from the clicked row's map; a missing or
        // non-numeric value throws here.
        groupsid =Integer.parseInt(data.get(position).get(KEY_GROUPID).toString());
        int isbl = Integer.parseInt(data.get(position).get(KEY_GROUPBL).toString());
        listener.itemClick(groupsid, isbl);
    }

}
