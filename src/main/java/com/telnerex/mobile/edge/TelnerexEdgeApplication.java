package com.telnerex.mobile.edge;

import android.app.Application;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.injection.AppComponent;
import com.telnerex.mobile.injection.DaggerAppComponent;

import org.slf4j.LoggerFactory;

import java.io.File;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.html.HTMLLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;

/**
 * The app's Application, named in the manifest.
 */
public class TelnerexEdgeApplication extends Application {

    /**
     * The one component of the app, built on first use, so every screen, service and receiver
     * that injects itself shares one EventBus.
     */
    private AppComponent appComponent;

    public AppComponent getAppComponent() {
        if (appComponent == null) {
            appComponent = DaggerAppComponent.builder().build();
        }
        return appComponent;
    }

    /** The log file is written from the start, at the level the signed-in user chose. */
    @Override
    public void onCreate() {
        super.onCreate();
        applyLoggingSettings();
    }

    /**
     * Writes the app's log to LogFiles/log-latest.html in the files folder (the file
     * ShareUtils.getLogFilePath mails), at DEBUG when the signed-in user switched on
     * "enable_detailed_logging" in their preference file, else at INFO.
     */
    public void applyLoggingSettings() {
        ViewOptions session = LoginHandler.getCurrentSession(this);
        boolean detailed = session != null && getSharedPreferences("edge_preferences"
                + session.getPreferencesSuffix(), MODE_PRIVATE).getBoolean("enable_detailed_logging", false);

        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        loggerContext.reset();

        HTMLLayout layout = new HTMLLayout();
        layout.setContext(loggerContext);
        layout.setPattern("%date%thread%level%logger%msg");
        layout.start();

        LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder<>();
        encoder.setContext(loggerContext);
        encoder.setLayout(layout);
        encoder.start();

        File logFolder = new File(getFilesDir(), "LogFiles");
        FileAppender<ILoggingEvent> appender = new FileAppender<>();
        appender.setContext(loggerContext);
        appender.setFile(new File(logFolder, "log-latest.html").getAbsolutePath());
        appender.setAppend(true);
        appender.setEncoder(encoder);
        appender.start();

        Logger root = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
        root.setLevel(detailed ? Level.DEBUG : Level.INFO);
        root.addAppender(appender);
    }
}
