package ai.alredor.capture.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import ai.alredor.capture.sdk.ui.AlredorWidgetScreen;
import ai.alredor.capture.sdk.utils.AlredorInvocationEvent;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Test
    public void captureNowOpensWidget() {
        Application app = RuntimeEnvironment.getApplication();
        AlredorWidget.getInstance().initialize(app, "w1").setAlredorInvocationEvents(AlredorInvocationEvent.DEVICE_SHAKE).build();
        AlredorWidget.captureNow();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        AlredorWidgetScreen screen = Robolectric.buildActivity(AlredorWidgetScreen.class, started).setup().get();
        assertEquals(View.VISIBLE, screen.widgetUi.binding.optionCard.getVisibility());
    }
}
