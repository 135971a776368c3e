// Stand-in for the engine's localization plugin: sends the configuration's locales to Dart.
package localization;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import channel.CommandChannel;

import dart.BinaryMessenger;

import java.util.ArrayList;

import systemchannels.ChannelCall;

public final class LocalizationSupport {
    public final Context context;
    public final CommandChannel channel;

    /** The engine hands the messenger in as the call's method. */
    public LocalizationSupport(Context context, ChannelCall localizationChannel) {
        this.context = context;
        this.channel = new CommandChannel((BinaryMessenger) localizationChannel.method, "flutter/localization");
    }

    public void sendLocales(Configuration configuration) {
        LocaleList locales = configuration.getLocales();
        ArrayList<String> tags = new ArrayList<>();
        for (int i = 0; i < locales.size(); i++) {
            tags.add(locales.get(i).toLanguageTag());
        }
        channel.invokeMethod("setLocale", tags, null);
    }
}
