/*
 * Fills and toggles a small info block inside the note editor: a date line, the device name, a
 * sync icon and an optional geo address. The constructor finds these views under the stat root. It
 * also reads the saved notepad sort setting once, to decide whether dates come from the note's
 * creation or its modification source. update renders a note using that choice, hide and show
 * toggle the whole block, and a tap on the block asks the editor callbacks to move to the HISTORY
 * state.
 */
package ru.selrotor.note.view.v2;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.application.SPApplication;
import ru.selrotor.entity.SPActionSource;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.settings.Settings;

public class InfoPanel implements View.OnClickListener {
	private final String LOG_TAG = Editor.LOG_TAG+"/"+InfoPanel.class.getSimpleName();
	private static boolean DEV = false;
	
	private Context context;
	
	private EditorCallbacks editorCallback;
	//-- MEMBERS ----------------------------------------------------------------------
	//--- Info
	private TextView infoTitle;
	private TextView infoDate;
	private TextView infoDevice;
	private TextView infoGeo;
	private ImageView syncIco,deviceIco,geoIco;
	/**
	 * Reused by every update call, which only resets its milliseconds before formatting.
	 */
	private Calendar calendar = Calendar.getInstance();
	private int type = 0;
	/**
	 * Uses the default locale, so month and weekday names follow the device language.
	 */
	private SimpleDateFormat formatDateInfo = new SimpleDateFormat("dd MMMM yyyy, EEEE HH:mm");	
	//--- ROOT
	private View root;
	
	//-- CONSTRUCTOR ------------------------------------------------------------------
	public InfoPanel(Context cont, View root_view, EditorCallbacks clbk){
		context = cont;
		editorCallback = clbk;
		//--- Root		
		root = root_view.findViewById(R.id.editor_text_stat_root);
		//--- Info
		infoTitle = (TextView) root.findViewById(R.id.editor_text_stat_info);
		infoDate = (TextView) root.findViewById(R.id.editor_text_stat_date);
		infoDevice = (TextView) root.findViewById(R.id.editor_text_stat_device);
		infoGeo = (TextView) root.findViewById(R.id.editor_text_stat_geo_address);
		syncIco = (ImageView) root.findViewById(R.id.editor_text_stat_sync);
		deviceIco = (ImageView) root.findViewById(R.id.editor_text_stat_device_ico);
		geoIco = (ImageView) root.findViewById(R.id.editor_text_stat_geo_ico);
		//--- Date / Type
		Settings set = Settings.load(cont);
		// type is 0, meaning creation time, only when notepad_sort is 2 or 3; any other value
		// gives 1, meaning modification time. For example, sort 3 makes update read note.create.
		type = set.notepad_sort != 3 && set.notepad_sort != 2 ? 1 : 0;
		
		//--- Set click listener
		root.findViewById(R.id.editor_text_stat_root).setOnClickListener(this);
	}
	//-- ON ---------------------------------------------------------------------------
	
	@Override
	public void onClick(View v) {
		EMP.d(LOG_TAG," on click");
		editorCallback.moveToState(EditorCallbacks.State.HISTORY);
	}

	public void update(SPNote note){
		SPActionSource status = type == 0 ? note.create : note.modify;
		calendar.setTimeInMillis(status.getMS());
		infoDate.setText(formatDateInfo.format(calendar.getTime()));
		
		// The device name always comes from the modify source, even when the date line shows the
		// creation time.
		infoDevice.setText(SPApplication.getApp(context).getDeviceName(note.modify.deviceID));
		if (note.sync) syncIco.setImageResource(R.drawable.notepad_cell_sync_1);
		else syncIco.setImageResource(R.drawable.notepad_cell_sync_0);			
		// The address and its icon appear only when the chosen source has a non-empty geo;
		// otherwise both are GONE, so the row takes no space.
		if(status.geo!=null && !status.geo.isEmpty()){
			infoGeo.setVisibility(View.VISIBLE);
			infoGeo.setText(status.geo.inf.address);
			geoIco.setVisibility(View.VISIBLE);
		}else{
			infoGeo.setVisibility(View.GONE);
			geoIco.setVisibility(View.GONE);
		}
	}
	
	public void hide(){
		root.setVisibility(View.GONE);
	}
	
	public void show(){
		root.setVisibility(View.VISIBLE);
	}
}
