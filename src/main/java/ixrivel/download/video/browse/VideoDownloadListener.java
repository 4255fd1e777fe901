package ixrivel.download.video.browse;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;

import ixrivel.download.video.MainActivity;
import ixrivel.download.video.R;

import java.net.URLConnection;

/**
 * Offers a download through an indefinite snackbar showing the MIME type guessed from the URL, or
 * the server's when the extension tells none. Its DOWNLOAD action passes the URL and that type to
 * file_download.
 */
public class VideoDownloadListener implements DownloadListener {
	Context context;
	String url;

	public VideoDownloadListener(Context context) {
		this.context = context;
	}

	/**
	 * The context given to the constructor must be a MainActivity, or this cast throws
	 * ClassCastException.
	 */
	public MainActivity getMainActivity () {
		return ((MainActivity) this.context);
	}

	@Override
	public void onDownloadStart(final String url, String userAgent,
			String contentDisposition, String mimetype,
			long contentLength) {
        //Alert dialog
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View promptView = inflater.inflate(R.layout.prompt_download, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);

        alertDialogBuilder.setView(promptView);

        alertDialogBuilder.setTitle(R.string.title_download_dialog);

        TextView fileType = (TextView) promptView.findViewById(R.id.fileType);
        TextView fileURL  = (TextView) promptView.findViewById(R.id.fileURL);
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String guessed = URLConnection.guessContentTypeFromName("placeholder." + extension);
        final String type = guessed != null ? guessed : mimetype;
        fileType.setText(type.toUpperCase());
        fileURL.setText(url);

        Snackbar snackbarDownload = Snackbar.with(getMainActivity()) // context
                .text(type) // text to display
                .textColor(Color.WHITE) // change the text color
                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                .color(getMainActivity().getResources().getColor(R.color.vemerlho_bordo)) // change the background color
                .actionLabel("DOWNLOAD") // action button's text
                .actionColor(Color.WHITE) // action button's color
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {
                        // action to be performed

                        Log.d("snack", "Doing something");
                        MainActivity m = getMainActivity();
                        Log.d("Download", "Download + " + type.toUpperCase());
                        m.file_download(url, type, getMainActivity());
                    }
                }); // action button's ActionClickListener;

        SnackbarManager.show(snackbarDownload, getMainActivity());
    }
}
