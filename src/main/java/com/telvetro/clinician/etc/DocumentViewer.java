package com.telvetro.clinician.etc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a link, a file or a PDF outside the current screen, in the app the device has for it.
 */
public class DocumentViewer {

    public enum LinkType {
        UNKNOWN, HYPERLINK, PDF
    }

    private final Context context;
    private final String url;
    private final LinkType linkType;

    public DocumentViewer(Context context, String url, LinkType linkType) {
        this.context = context;
        this.url = url;
        this.linkType = linkType;
    }

    public void open() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (linkType == LinkType.PDF) {
            intent.setDataAndType(Uri.parse(url), "application/pdf");
        } else {
            intent.setData(Uri.parse(url));
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
