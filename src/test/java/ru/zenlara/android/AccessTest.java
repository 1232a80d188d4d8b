/*
 * Robolectric tests of the paid-access flow: promo codes, personal links, payment deep links and
 * the background token check. Each test runs against the HttpServer held in the site field and
 * reads its results from toasts, field errors and on-screen texts. The last test swaps in its own
 * server, which answers by token, and points the site.url property at it.
 */
package ru.zenlara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccessTest {
    HttpServer site;

    @Before
    public void startSite() throws Exception {
        site = Ui.site();
    }

    @After
    public void stopSite() { site.stop(0); }

    @Test
    public void promoCodeIsRequiredAndRefusedWithTheSitesMessage() {
        MainActivity activity = Ui.start();
        Ui.click(activity, "Активировать доступ");
        // An empty code fails locally with a field error, and the null toast shows that nothing
        // reached the site.
        assertEquals("Введите промокод", Ui.field(activity, "Промокод полного доступа").getError().toString());
        assertNull(ShadowToast.getLatestToast());
        Ui.field(activity, "Промокод полного доступа").setText("kennel");
        Ui.click(activity, "Активировать доступ");
        // The expected toast is the refusal text from the site's answer, passed on through
        // ServiceError.
        assertEquals("Промокод не найден или уже использован", Ui.toast());
        Ui.click(activity, "Я уже оплатил — проверить доступ");
        assertTrue(Ui.toast().startsWith("Завершите оплату в браузере"));
    }

    @Test
    public void personalLinkMustBeTheSitesAndIsCheckedThere() {
        MainActivity activity = Ui.start();
        // Three cases in order: a foreign host, the right host without an access parameter, and
        // the right host with a token the site does not confirm.
        enter(activity, "https://other.example/mini/?access=abc");
        assertEquals("Нужна личная ссылка dogcompanion.example", Ui.toast());
        enter(activity, "https://dogcompanion.example/mini/");
        assertEquals("В ссылке нет данных для входа", Ui.toast());
        enter(activity, "https://dogcompanion.example/mini/?access=abc");
        assertEquals("Ссылка не подтверждена или срок доступа завершён", Ui.toast());
    }

    void enter(MainActivity activity, String link) {
        Ui.click(activity, "Войти по личной ссылке");
        AlertDialog dialog = Ui.dialog();
        ((EditText) shadowOf(dialog).getView()).setText(link);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.settle(activity);
    }

    @Test
    public void paymentLinkKeepsItsOrderUntilATerminalStatus() throws Exception {
        // The order id is "np_1_" followed by 32 hexadecimal characters.
        String order = "np_1_" + "0123456789abcdef".repeat(2);
        MainActivity activity = Ui.start(new Intent(Intent.ACTION_VIEW, Uri.parse("zenlara://payment?order=" + order)));
        Ui.settle(activity);
        assertEquals(order, activity.store.pendingOrder());
        assertTrue(Ui.toast().startsWith("Банк ещё подтверждает платёж"));
        // A REJECTED status is terminal, so the pending order reads back empty afterwards.
        activity.handleOrderResult(new JSONObject().put("status", "REJECTED"), false);
        assertEquals("", activity.store.pendingOrder());
    }

    @Test
    public void inactiveTokenReturnsToWelcomeWithNoSubscriptionToManage() {
        // The token is written to disk before the activity starts. Its 2099 expiry passes the
        // local hasAccess() check, so returning to the welcome screen must follow from the site's
        // answer.
        new PuppyStore(RuntimeEnvironment.getApplication()).access("old-token", "2099-12-31");
        MainActivity activity = Ui.start();
        Ui.settle(activity);
        assertTrue(Ui.texts(activity).contains("Выбрать тариф на сайте"));
        Ui.click(activity, "Управлять подпиской на сайте");
        assertEquals("Для вашего доступа автопродление не найдено.", Ui.toast());
    }

    @Test
    public void personalLinkOverAnExpiredTokenKeepsTheNewAccess() throws Exception {
        // A site that knows only the new token: the expired one sent by the background check is inactive.
        site.stop(0);
        // Port 0 lets the system choose a free port, which is then passed on through site.url.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            boolean active = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("new-token");
            // For a body containing new-token the answer is {"active": true, "expiresAt":
            // "2099-12-31"}. Any other token gets false and an empty expiry.
            byte[] answer = ("{\"active\": " + active + ", \"expiresAt\": \"" + (active ? "2099-12-31" : "") + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        site.start();
        System.setProperty("site.url", "http://127.0.0.1:" + site.getAddress().getPort());
        // A 2000 expiry makes the old token fail hasAccess() on its own.
        new PuppyStore(RuntimeEnvironment.getApplication()).access("old-token", "2000-01-01");
        MainActivity activity = Ui.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dogcompanion.example/mini/?access=new-token")));
        Ui.settle(activity);
        // Even though the check of the old token answers inactive, the saved token stays the new
        // one.
        assertEquals("new-token", activity.store.token());
        assertTrue(activity.store.hasAccess());
        assertTrue(Ui.texts(activity).contains("Мой щенок"));
    }
}
