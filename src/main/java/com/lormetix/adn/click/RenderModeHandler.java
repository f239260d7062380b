/*
 * Debug handler that logs the ad's render type and component id on a background thread. It does
 * nothing else with the click and always returns false.
 */
package com.lormetix.adn.click;

import com.lormetix.adn.callback.ActionCallback;
import com.lormetix.adn.threading.BackgroundExecutor;
import com.lormetix.adn.common.Logger;

public class RenderModeHandler implements ClickHandler {

    @Override
    public boolean canHandle(ClickContext cc) {
        return true;
    }

    @Override
    public boolean handle(final ClickContext cc, ActionCallback callback) {
        // The text is built and logged off the calling thread, so handle returns before the log
        // line is written.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder builder = new StringBuilder();
                builder.append("渲染方式：");
                int renderType = cc.adInfo.getRenderType();
                // Types 1, 0, 10 and 3 each get their own label; any other value gets the fallback
                // label instead of failing.
                switch (renderType) {
                    case 1:
                        builder.append("模板1.0");
                        break;
                    case 0:
                        builder.append("自渲染");
                        break;
                    case 10:
                        builder.append("原生");
                        break;
                    case 3:
                        builder.append("原生化");
                        break;
                    default:
                        builder.append("未知");
                        break;
                }
                builder.append('\n').append("componentId=").append(cc.componentId);
                builder.append('\n');
                Logger.debug(builder.toString());
            }
        });
        return false;
    }
}
