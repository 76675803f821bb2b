// Stand-in for the UC game SDK (a sign-in and billing service, not rebuilt here): just what the adapter calls.
package cn.uc.gamesdk;

import android.app.Activity;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Answers each call at once with its event: initSdk 1 (2 for a game id that is not positive),
 * login 4 with a new sid, logout 13, pay 7 and 8 (the pay screen closed; nothing is paid), exit 15.
 */
public class UCGameSdk {
    private static final UCGameSdk sDefault = new UCGameSdk();
    private static final String[] PAY_KEYS =
            {"callbackInfo", "notifyUrl", "amount", "cpOrderId", "accountId", "signType", "sign"};

    private final Set<SDKEventReceiver> receivers = new CopyOnWriteArraySet<>();
    private ParamInfo gameParams;

    public static UCGameSdk defaultSdk() {
        return sDefault;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        if (receiver != null) {
            receivers.add(receiver);
        }
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    /** The game parameters of the last successful initSdk, or null. */
    public ParamInfo getGameParams() {
        return gameParams;
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        if (activity == null) {
            throw new AliLackActivityException();
        }
        ParamInfo info = (ParamInfo) params.get("gameParams");
        if (info == null || info.getGameId() <= 0) {
            post(2, "invalid game id");
            return;
        }
        gameParams = info;
        post(1, null);
    }

    public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        checkReady(activity);
        post(4, UUID.randomUUID().toString());
    }

    public void logout(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        checkReady(activity);
        post(13, null);
    }

    public void pay(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        checkReady(activity);
        for (String key : PAY_KEYS) {
            if (params == null || params.get(key) == null) {
                throw new IllegalArgumentException("pay needs " + key);
            }
        }
        OrderInfo order = new OrderInfo(UUID.randomUUID().toString(), (String) params.get("amount"), "0", "none");
        post(7, order);
        post(8, order);
    }

    public void exit(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        checkReady(activity);
        post(15, null);
    }

    /**
     * Hands event to each registered receiver's methods that carry @Subscribe with that number;
     * arg goes to a method that takes one parameter.
     */
    public void post(int event, Object arg) {
        for (SDKEventReceiver receiver : receivers) {
            for (Method method : receiver.getClass().getDeclaredMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (subscribe == null || subscribe.event() != event) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    method.invoke(receiver, method.getParameterCount() == 0 ? new Object[0] : new Object[] {arg});
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private void checkReady(Activity activity) throws AliLackActivityException, AliNotInitException {
        if (activity == null) {
            throw new AliLackActivityException();
        }
        if (gameParams == null) {
            throw new AliNotInitException();
        }
    }
}
