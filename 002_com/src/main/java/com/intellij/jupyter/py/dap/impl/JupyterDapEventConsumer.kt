/*
 * Wraps another DAP event consumer and passes every debug adapter event to it unchanged, except
 * stopped events. A non-null stopped event is rebuilt as a new argument object. That copy keeps
 * the reason, description, thread id, focus hint, text and hit breakpoint ids, but always sets
 * allThreadsStopped to false. The wrapper holds no state of its own, so calls reach the delegate
 * in the same order and on the same thread as they arrive.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.platform.dap.DapEventConsumer
import org.eclipse.lsp4j.debug.BreakpointEventArguments
import org.eclipse.lsp4j.debug.CapabilitiesEventArguments
import org.eclipse.lsp4j.debug.ContinuedEventArguments
import org.eclipse.lsp4j.debug.ExitedEventArguments
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.ProcessEventArguments
import org.eclipse.lsp4j.debug.ProgressEndEventArguments
import org.eclipse.lsp4j.debug.ProgressStartEventArguments
import org.eclipse.lsp4j.debug.ProgressUpdateEventArguments
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.eclipse.lsp4j.debug.TerminatedEventArguments
import org.eclipse.lsp4j.debug.ThreadEventArguments

class JupyterDapEventConsumer(
    private val delegate: DapEventConsumer,
) : DapEventConsumer {
    override fun stopped(args: StoppedEventArguments?) {
        // A null event has no fields to copy, so it goes to the delegate as is instead of through
        // the rebuild below.
        if (args == null) {
            delegate.stopped(args)
            return
        }

        // Forward a copy of the event that reports only the given thread as stopped
        val modifiedArgs = StoppedEventArguments().apply {
            reason = args.reason
            description = args.description
            threadId = args.threadId
            preserveFocusHint = args.preserveFocusHint
            text = args.text
            // Forced to false whatever the adapter sent, so the delegate sees only threadId as
            // suspended. For example, an adapter that reports thread 3 with allThreadsStopped true
            // reaches the delegate as thread 3 alone stopped.
            allThreadsStopped = false
            hitBreakpointIds = args.hitBreakpointIds
        }

        delegate.stopped(modifiedArgs)
    }

    override fun initialized() {
        delegate.initialized()
    }

    override fun capabilities(args: CapabilitiesEventArguments?) {
        delegate.capabilities(args)
    }

    override fun thread(args: ThreadEventArguments?) {
        delegate.thread(args)
    }

    override fun continued(args: ContinuedEventArguments?) {
        delegate.continued(args)
    }

    override fun terminated(args: TerminatedEventArguments?) {
        delegate.terminated(args)
    }

    override fun breakpoint(args: BreakpointEventArguments?) {
        delegate.breakpoint(args)
    }

    override fun process(args: ProcessEventArguments?) {
        delegate.process(args)
    }

    override fun exited(args: ExitedEventArguments?) {
        delegate.exited(args)
    }

    override fun output(args: OutputEventArguments?) {
        delegate.output(args)
    }

    override fun progressStart(args: ProgressStartEventArguments?) {
        delegate.progressStart(args)
    }

    override fun progressUpdate(args: ProgressUpdateEventArguments?) {
        delegate.progressUpdate(args)
    }

    override fun progressEnd(args: ProgressEndEventArguments?) {
        delegate.progressEnd(args)
    }
}
