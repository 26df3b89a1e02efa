package com.intellij.jupyter.py.actions.convert

import com.intellij.execution.process.ProcessOutput

/** nbconvert ended with a non-zero exit code; [output] holds its log. */
class JupyterNbConvertOperationException(val output: ProcessOutput) :
  Exception("nbconvert failed with exit code ${output.exitCode}: ${output.stderr.lines().lastOrNull { it.isNotBlank() } ?: ""}")
