// Stand-in for the Zendesk support SDK's request screen, which no registry serves; its server
// can't be had here. The screen shows the fields and tags that it was given.
package zendesk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

public class RequestActivity extends Activity {
    private static final String EXTRA_FIELDS = "fields", EXTRA_TAGS = "tags";

    public static void show(Context context, Bundle fields, String[] tags) {
        context.startActivity(new Intent(context, RequestActivity.class)
                .putExtra(EXTRA_FIELDS, fields).putExtra(EXTRA_TAGS, tags));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle fields = getIntent().getBundleExtra(EXTRA_FIELDS);
        StringBuilder text = new StringBuilder("Support request");
        for (String id : fields.keySet())
            text.append('\n').append(id).append(": ").append(fields.getString(id));
        text.append("\nTags: ").append(TextUtils.join(", ", getIntent().getStringArrayExtra(EXTRA_TAGS)));
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
