/*
 * Runs recorded commands by executing the run command registered with the workbench command
 * service. It passes the test file, the chosen commands and the options as event parameters.
 */
package com.torlelin.stae.actions;

import com.torlelin.cloud.v2.recorder.RecordedCommand;
import com.torlelin.cloud.v2.recorder.TestDevelopmentFile;
import com.torlelin.stae.STPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.part.EditorPart;

public class RecorderTestRunner {


    public static void runCommands(EditorPart editor, TestDevelopmentFile testDevelopmentFile,
            List<RecordedCommand> selection, boolean withCapabilities) {

        ICommandService cmdService = editor.getSite().getService(ICommandService.class);
        Command cmd = cmdService.getCommand("com.torlelin.stae.run.command");

        // These keys must match what the run command's handler reads; framework is always appium4
        // here.
        Map<String, Object> param = new HashMap<>();
        param.put("testDevelopmentFile", testDevelopmentFile);
        param.put("selection", selection);
        param.put("framework", "appium4");
        param.put("withCapabilities", withCapabilities);

        // No trigger or application context is given, so the handler sees only the parameter map.
        ExecutionEvent event = new ExecutionEvent(cmd, param, null, null);
        try {
            // executeWithChecks fails when the command is undefined, unhandled or disabled. Each
            // case is only logged, and the method returns normally.
            cmd.executeWithChecks(event);
        } catch (ExecutionException | NotHandledException | NotDefinedException | NotEnabledException e) {
            STPlugin.log("Failed to run commands", e);
        }

    }
}
