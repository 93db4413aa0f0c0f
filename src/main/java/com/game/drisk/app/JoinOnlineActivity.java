/*
 * Lists online games that can be joined and routes each choice to the lobby screen. Pages of games
 * are loaded through the parent class; each finished page is cached in DatabaseAdapter under the
 * offset it was requested with, then the list is rebuilt and the saved scroll position is
 * restored. Tapping a row either loads the next page or opens the lobby, asking for a password
 * first when needed. A filter dialog is filled from SettingsManager and written back when it is
 * cancelled. Games can also be joined by typing a numeric ID.
 */
package com.game.drisk.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.db.DatabaseHelper;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.MultiUtil;

import java.util.Arrays;
import java.util.List;

public class JoinOnlineActivity extends OnlineListActivity{
	
	/**
	 * Holds the offset of the latest page request so gamesLoaded can cache results under it; it
	 * starts at Integer.MAX_VALUE, the same offset loadGames uses for a fresh load.
	 */
	private int browseOffset = Integer.MAX_VALUE;
	/**
	 * Together with scrollY, records the list position saved just before loading more, so
	 * scrollToLoaded can reapply it after the rebuild; both start at 0, so the first load shows
	 * the top.
	 */
	private int scrollIndex;
	private int scrollY = 0;
	
	private EditText idInput;
	
	private AlertDialog.Builder filterDialog;
	private View filterLayout;
	
	private void loadGames (){
		loadBrowseGames(Integer.MAX_VALUE);
	}
	
	@Override
	protected void loadBrowseGames(int offset) {
		super.loadBrowseGames(offset);
		// Recorded after the request starts; gamesLoaded reads it later to cache the page under
		// the offset that was actually asked for.
		browseOffset=offset;
	}
	
	@Override
	protected void gamesLoaded(){
		super.gamesLoaded();
		
		GameState[] games=getGames();
		
		// Caching comes before populateList because showLoadMore counts the browse games held by
		// DatabaseAdapter, so the count only includes this page once it is stored.
		DatabaseAdapter.getInstance().cacheBrowseGames(games,browseOffset);
		
		populateList();
		// Runs after the list is rebuilt, so the saved index and pixel offset apply to the new
		// rows.
		scrollToLoaded();
		// Re-enables the reload button that launchRefresh disabled; loadFail does the same, so a
		// failed load does not leave it disabled.
		enableRefresh();
	}
	
	private void scrollToLoaded(){
		ListView gamesList=(ListView)findViewById(R.id.gamesList);
		gamesList.setSelectionFromTop(scrollIndex, scrollY);
	}
	
	private void showLoadMore(){
		int countLoaded=DatabaseAdapter.getInstance().getCount(DatabaseHelper.LIST_TYPE_BROWSE);
		String loadMoreText=getResources().getString(R.string.multi_load_more);
		// A count of -1 keeps the plain label; otherwise the label shows how many remain, e.g. 50
		// total with 20 loaded shows 30.
		if(getCountUnlimited()>-1){
			loadMoreText=getResources().getString(R.string.multi_load_more_amount);
			
			loadMoreText=String.format(loadMoreText, (getCountUnlimited()-countLoaded));
		}
		TextView loadMore=(TextView)findViewById(R.id.load_more_label);
		loadMore.setText(loadMoreText);
		
		Log.v("drisk-m","load more: loaded = "+countLoaded+", unlimited = "+getCountUnlimited());
		FrameLayout loadMoreButton=(FrameLayout)findViewById(R.id.loadMoreButton);
		// With nothing loaded the button is hidden. Otherwise it shows while fewer than the total
		// are loaded, or always when the total is -1; e.g. 50 of 50 loaded hides it.
		if(countLoaded==0){
			loadMoreButton.setVisibility(View.GONE);
		}else{
			loadMoreButton.setVisibility((countLoaded<getCountUnlimited() || getCountUnlimited()==-1)?View.VISIBLE:View.GONE);
		}
	}
	
	protected void populateList(){
		ListView gamesList=(ListView)findViewById(R.id.gamesList);
		super.populateListSmall(gamesList);
		
		// The click listener is set again on every rebuild, and each tap is routed through
		// launchLobby(View).
		gamesList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				launchLobby(view);
			}
		});
		showLoadMore();
	}

	public void doMainLayout() {
		setContentView(R.layout.multi_join);
	}
	
	@Override
	protected void loadFail(){
		super.loadFail();
		enableRefresh();
	}

	public void enableRefresh() {
		findViewById(R.id.reloadButton).setEnabled(true);
	}

	@Override
	public void loginComplete() {
		// Rebuilds the list from the data already held; no new request is made.
		populateList();
	}
	
	///// button handlers //////
	public void launchRefresh(View v){
		// A null view means the call did not come from a click, so the reload button is looked up
		// to be disabled until the load finishes or fails.
		if(v==null){
			v=findViewById(R.id.reloadButton);	
		}
		v.setEnabled(false);
		loadGames();
	}
	public void launchDirect(View v){
		directPrompt();
	}
	public void launchLobby(View v){
		String id=((TextView)v.findViewById(R.id.list_game_id)).getText().toString();
		// The row whose id text is "load_more" requests the next page; every other row's id text
		// is reduced to its digits, e.g. "#123" becomes 123.
		if(id.equals("load_more")){
			ListView gamesList=(ListView)findViewById(R.id.gamesList);
			
			// The first visible position and the top pixel offset of its view are saved so the
			// rebuild after loading returns to the same spot; an empty list has no child 0, so the
			// offset falls back to 0.
			scrollIndex=gamesList.getFirstVisiblePosition();
			View settingView = gamesList.getChildAt(0);
		    scrollY = (settingView == null) ? 0 : settingView.getTop() ;
		    Log.v("drisk-m","scroll Y => "+scrollY);
		    
			// The next page starts at the offset DatabaseAdapter reports for the browse games
			// already cached.
			loadBrowseGames(DatabaseAdapter.getInstance().getBrowseOffset());
		}else{
			id=id.replaceAll("[^0-9]", "");
			
			final String realPassword = ((TextView)v.findViewById(R.id.list_game_join_password)).getText().toString();
			final int gameID=Integer.parseInt(id);
			
			// No password is asked for when the row has none or the user is already a player in
			// that game; the lobby then gets an empty password.
			if(realPassword.equals("") || DatabaseAdapter.getInstance().isCurrentPlayer(gameID)){
				launchLobby(gameID,"");
			}else{
				promptPassword(this,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The text entered in the dialog is compared with the password taken from
						// the row.
						checkPasswordAndLaunch(realPassword,getPasswordInput(),gameID);
					}
				},null);
			}
		}
	}
		
	public void launchFilter(View v){
		// A new builder and layout are made on each open; filterLayout is shared by every filter
		// helper, so they only work after this has run.
		filterDialog=new AlertDialog.Builder(this);
		filterLayout=getLayoutInflater().inflate(R.layout.dialog_filter, null);
		
		filterDialog.setView(filterLayout);
		// No buttons are set on this builder, so the dialog's state is written back through
		// saveFilters when it is cancelled.
		filterDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener(){
			          @Override
			          public void onCancel(DialogInterface dialog) {
			        	  saveFilters();
			          }
		        });
		
		populateFilterDialog();
		
		filterDialog.show();
	}
	
	private void populateFilterDialog(){
		doFilterDialogCheck(R.id.filter_password,	SettingsManager.multiFilterPassword());
		doFilterDialogCheck(R.id.filter_full,		SettingsManager.multiFilterFull());
		doFilterDialogCheck(R.id.filter_ai,			SettingsManager.multiFilterAI());
		doFilterDialogCheck(R.id.filter_mode,		SettingsManager.multiFilterMode());
		doFilterDialogCheck(R.id.filter_map,		SettingsManager.multiFilterMap());
		
		doFilterDialogCheck(R.id.filter_deployment_own,		SettingsManager.multiFilterDeploymentOwn());
		doFilterDialogCheck(R.id.filter_deployment_place,	SettingsManager.multiFilterDeploymentPlace());
		doFilterDialogCheck(R.id.filter_fog,				SettingsManager.multiFilterFog());
		doFilterDialogCheck(R.id.filter_supply,				SettingsManager.multiFilterSupply());
		doFilterDialogCheck(R.id.filter_cards,				SettingsManager.multiFilterCards());
		doFilterDialogCheck(R.id.filter_combat,				SettingsManager.multiFilterCombat());
		doFilterDialogCheck(R.id.filter_turn_time,			SettingsManager.multiFilterTurnTime());
		doFilterDialogCheck(R.id.filter_number_slots,		SettingsManager.multiFilterNumberSlots());
		
		// String-valued filters are matched as stored, while the int-valued overload first turns
		// its values into strings.
		doFilterDialogList(R.id.filter_mode_value,R.array.game_mode_labels,R.array.game_mode_values,SettingsManager.multiFilterModeValue());
		doFilterDialogList(R.id.filter_map_value,R.array.map_names,R.array.map_files,SettingsManager.multiFilterMapValue());
		
		doFilterDialogList(R.id.filter_deployment_own_value,R.array.deployment_own_labels,R.array.deployment_own_values,SettingsManager.multiFilterDeploymentOwnValue());
		doFilterDialogList(R.id.filter_deployment_place_value,R.array.deployment_place_labels,R.array.deployment_place_values,SettingsManager.multiFilterDeploymentPlaceValue());
		doFilterDialogList(R.id.filter_fog_value,R.array.boolean_labels,R.array.boolean_values,SettingsManager.multiFilterFogValue());
		doFilterDialogList(R.id.filter_supply_value,R.array.boolean_labels,R.array.boolean_values,SettingsManager.multiFilterSupplyValue());
		doFilterDialogList(R.id.filter_cards_value,R.array.card_style_labels,R.array.card_style_values,SettingsManager.multiFilterCardsValue());
		doFilterDialogList(R.id.filter_combat_value,R.array.combat_resolution_labels,R.array.combat_resolution_values,SettingsManager.multiFilterCombatValue());
		doFilterDialogList(R.id.filter_turn_time_value,R.array.turn_labels,R.array.turn_values,SettingsManager.multiFilterTurnTimeValue());
		doFilterDialogList(R.id.filter_number_slots_value,R.array.number_slots_labels,R.array.number_slots_values,SettingsManager.multiFilterNumberSlotsValue());	
	}
	
	private void doFilterDialogCheck(int checkID, boolean checked){
		((CheckBox)filterLayout.findViewById(checkID)).setChecked(checked);
	}
	
	private MultiSelectSpinner doFilterDialogList(int listID, int resLabels, int resValues, String[] values){
		Log.v("drisk-m","list "+Arrays.toString(values));
		return setSpinnerValues(listID,resLabels,buildSelectedIndices(resValues,values));
	}
	private MultiSelectSpinner doFilterDialogList(int listID, int resLabels, int resValues, int[] values){
		Log.v("drisk-m","list int "+Arrays.toString(values));
		return setSpinnerValues(listID,resLabels,buildSelectedIndices(resValues,MultiUtil.arrayIntToString(values)));
	}
	
	/**
	 * Label entries and selected indices must refer to the same trimmed array that
	 * buildSelectedIndices and getFilterDialogSpinner use.
	 */
	private MultiSelectSpinner setSpinnerValues(int listID, int resLabels, int[] selectedIndices){
		MultiSelectSpinner spinner=(MultiSelectSpinner)filterLayout.findViewById(listID);
		
		Log.v("drisk-m","set spinner ["+Arrays.toString(selectedIndices)+"] : "+Arrays.toString(getResources().getStringArray(resLabels)));
		
		// Map label exception
		String[] mapLabels=getResources().getStringArray(resLabels);
		// For map labels, the entry at index 1 is dropped and later entries shift down one:
		// [a,b,c,d] becomes [a,c,d], since i=1 only sets the offset and i=2 writes to slot 1. Both
		// value paths trim map_files the same way, so indices stay aligned.
		if(resLabels==R.array.map_names){
			String[] externalRemoved=new String[mapLabels.length-1];
			for(int i=0,offset=0;i<mapLabels.length;i++){
				if(i==1){
					offset=-1;
				}else{
					externalRemoved[i+offset]=mapLabels[i];
				}
			}
			mapLabels=externalRemoved;
		}
		
		spinner.setItems(mapLabels);
		spinner.setSelection(selectedIndices);
		return spinner;
	}
	
	/**
	 * Each saved value is looked up in the value array, and each one found adds its index; e.g.
	 * values [z,q] against [x,y,z] give [2].
	 */
	private int[] buildSelectedIndices(int resValues, String[] values){
		int[] selectedIndices=new int[values.length];
		String[] allValues = getResources().getStringArray(resValues);
		
		// Map value exception
		if(resValues==R.array.map_files){
			String[] externalRemoved=new String[allValues.length-1];
			for(int i=0,offset=0;i<allValues.length;i++){
				if(i==1){
					offset=-1;
				}else{
					externalRemoved[i+offset]=allValues[i];
				}
			}
			allValues=externalRemoved;
		}
		
		int index,count=0;
		for(int i=0;i<values.length;i++){
			index=MultiUtil.linearSearch(allValues,values[i]);
			if(index!=-1){
				selectedIndices[count++]=index;
			}
		}
		// a value no longer offered selects nothing
		return Arrays.copyOf(selectedIndices,count);
	}
	
	private boolean getFilterDialogCheck(int checkID){
		return ((CheckBox)filterLayout.findViewById(checkID)).isChecked();
	}
	
	/**
	 * Turns the spinner's selected indices back into values through the same trimmed array,
	 * keeping the order the spinner returns them in.
	 */
	private String[] getFilterDialogSpinner(int listID, int arrayRes){
		MultiSelectSpinner spinner=(MultiSelectSpinner)filterLayout.findViewById(listID);
		List<Integer> selectedIndices=spinner.getSelectedIndicies();
		String[] arrayValues=getResources().getStringArray(arrayRes);
		
		// Map value exception
		if(arrayRes==R.array.map_files){
			String[] externalRemoved=new String[arrayValues.length-1];
			for(int i=0,offset=0;i<arrayValues.length;i++){
				if(i==1){
					offset=-1;
				}else{
					externalRemoved[i+offset]=arrayValues[i];
				}
			}
			arrayValues=externalRemoved;
		}
		
		String[] selectedValues=new String[selectedIndices.size()];
		for(int i=0;i<selectedValues.length;i++){
			selectedValues[i]=arrayValues[selectedIndices.get(i)];
		}
		
		return selectedValues;
	}
	
	/**
	 * Each setting pairs a checkbox with, for list filters, the values chosen in its spinner,
	 * using the same view and array pairs that populateFilterDialog read from.
	 */
	public void saveFilters(){
		SettingsManager.setMultiFilter("password",				 getFilterDialogCheck(R.id.filter_password));
		SettingsManager.setMultiFilter("full",					 getFilterDialogCheck(R.id.filter_full));
		SettingsManager.setMultiFilter("ai",					 getFilterDialogCheck(R.id.filter_ai));
		SettingsManager.setMultiFilter("mode",					 getFilterDialogCheck(R.id.filter_mode),getFilterDialogSpinner(R.id.filter_mode_value,R.array.game_mode_values));
		SettingsManager.setMultiFilter("map",					 getFilterDialogCheck(R.id.filter_map),getFilterDialogSpinner(R.id.filter_map_value,R.array.map_files));
		
		SettingsManager.setMultiFilter("deployment_own",		 getFilterDialogCheck(R.id.filter_deployment_own),getFilterDialogSpinner(R.id.filter_deployment_own_value,R.array.deployment_own_values));
		SettingsManager.setMultiFilter("deployment_place",		 getFilterDialogCheck(R.id.filter_deployment_place),getFilterDialogSpinner(R.id.filter_deployment_place_value,R.array.deployment_place_values));
		SettingsManager.setMultiFilter("fog",					 getFilterDialogCheck(R.id.filter_fog),getFilterDialogSpinner(R.id.filter_fog_value,R.array.boolean_values));
		SettingsManager.setMultiFilter("supply",				 getFilterDialogCheck(R.id.filter_supply),getFilterDialogSpinner(R.id.filter_supply_value,R.array.boolean_values));
		SettingsManager.setMultiFilter("cards",					 getFilterDialogCheck(R.id.filter_cards),getFilterDialogSpinner(R.id.filter_cards_value,R.array.card_style_values));
		SettingsManager.setMultiFilter("combat",				 getFilterDialogCheck(R.id.filter_combat),getFilterDialogSpinner(R.id.filter_combat_value,R.array.combat_resolution_values));
		SettingsManager.setMultiFilter("turn_time",				 getFilterDialogCheck(R.id.filter_turn_time),getFilterDialogSpinner(R.id.filter_turn_time_value,R.array.turn_values));
		SettingsManager.setMultiFilter("number_slots",			 getFilterDialogCheck(R.id.filter_number_slots),getFilterDialogSpinner(R.id.filter_number_slots_value,R.array.number_slots_values));
	}
	
	/**
	 * When the passwords match, the lobby receives the password itself; on a mismatch an alert is
	 * shown and nothing is launched.
	 */
	private void checkPasswordAndLaunch(String passwordReal,String passwordInput,int id){
		if(passwordReal.equals(passwordInput)){
			launchLobby(id,passwordReal);
		}else{
			alertBadPassword(this,null,true);
		}
	}
	
	/**
	 * The lobby receives the game ID and password as intent extras.
	 */
	public void launchLobby(int id, String password){
		Intent createGame=new Intent(this,LobbyOnlineActivity.class);
		createGame.putExtra("com.game.drisk.LobbyGame",id);
		createGame.putExtra("com.game.drisk.LobbyPassword",password);
		startActivity(createGame);
	}
	
	private void processDirectInput(){
		try{
			// Text that is empty or too large for an int makes parseInt throw, which shows a toast
			// instead of opening a lobby.
			int gameID = Integer.parseInt(idInput.getText().toString());
			launchLobby(gameID,"");
		}catch(NumberFormatException e){
			Toast.makeText(this,R.string.toast_bad_id, 2000).show();
		}
	}
	
	private void directPrompt(){
		// A fresh field is made for each prompt and kept in idInput so processDirectInput can read
		// it when the join button is pressed; the numeric input type limits typing to digits, but
		// the field can still be left empty.
		idInput=new EditText(this);
		idInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
		
		prompt(this,R.string.dialog_prompt_lobby,R.string.dialog_join,idInput,
				// on click
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						processDirectInput();
		  }}, 
		  // on cancel 
		  new DialogInterface.OnClickListener(){
			  public void onClick(DialogInterface dialog, int whichButton) {
				  dialog.dismiss();
		  }}).setCancelable(true);
	}
	
}
