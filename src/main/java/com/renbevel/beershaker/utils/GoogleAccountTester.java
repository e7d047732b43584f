package com.renbevel.beershaker.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.renbevel.beershaker.R;

public class GoogleAccountTester {
	
	public interface RegisterAccountListener{
		public void onAccountSelected(Account account);
		public void onAccountDialog();
	}
	
	RegisterAccountListener registerAccountListener = null;

	public void setRegisterAccountListener(RegisterAccountListener listener){
		this.registerAccountListener = listener;
	}

	/**
	 * Picks a Google account or shows a dialog; the listener must be set first.
	 */
	public void checkGoogleAccounts(final Context context) {
		
		//Pobieranie informacji o zarejestrowanych kontach google
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		
		//Jeśli nie ma żadnego konta google, to jest pokazywany dialog
		if(accounts.length == 0){
			//Przekazywanie informacji o otwarciu dialogu
			registerAccountListener.onAccountDialog();
			
			//Pokazywanie dialogu z informacj¹ o braku dowolngo konta google
			showNoGoogleAccountDialog(context);
		}
		
		//Jeœli jest tylko jedno konto, to jest automatycznie wybierane do zalogowania
		else if(accounts.length == 1){
			//Przekazywanie informacji o wybranym koncie
			registerAccountListener.onAccountSelected(accounts[0]);
		}
		
		//Jeśli jest więcej kont, to wybierane jest pierwsze z nich
		else{
			//Przekazywanie informacji o wybranym koncie
			registerAccountListener.onAccountSelected(accounts[0]);
		}
	}
	
	/**
	 * Static, so it can be shown without a tester instance; cont must be able to show dialogs.
	 */
	public static void showNoGoogleAccountDialog(Context cont) {
		
		//Przechwytywanie œrodowiska wywo³ania
		final Context ctx = cont;
		//AlertDialog z informacją o braku konta google
		AlertDialog.Builder builder = new AlertDialog.Builder(cont);
		builder.setCancelable(true);
		builder.setMessage(R.string.googleAccount_registerInfo);
		builder.setTitle(R.string.googleAccount_noGoogleAccount);
		builder.setPositiveButton(R.string.googleAccount_accountSettings, new DialogInterface.OnClickListener() {  
		    public void onClick(DialogInterface dialog, int id) {
		    	//W razie potwierdzenia chêci dodania konta, jest uruchamiana Activity z ustawieniami
		    	ctx.startActivity(new Intent(Settings.ACTION_SYNC_SETTINGS));
		    	
		    }
		});
		builder.setNegativeButton(R.string.cancel, null);  
		
		builder.show();
	}
}
