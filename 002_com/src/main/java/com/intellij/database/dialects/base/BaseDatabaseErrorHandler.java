/*
 * Turns exceptions from database connections and driver loading into readable message text, and
 * can also offer Fix objects through an optional consumer. getErrorMessage picks a branch based on
 * the root cause and writes into one StringBuilder. Its helpers add text to that builder and push
 * fixes to the consumer. Most fixes open the data source or driver settings, rewrite the VM
 * options string through ParametersList, and then focus the VM options editor once focus settles.
 * Static helpers also map the line, column or nearby text in an error message to an offset in the
 * query.
 */
package com.intellij.database.dialects.base;

import com.intellij.database.DatabaseBundle;
import com.intellij.database.console.JdbcEngine;
import com.intellij.database.console.SuppressUserStackTrace;
import com.intellij.database.dataSource.AbstractDatabaseConfigurable;
import com.intellij.database.dataSource.DataSourceConfigurable;
import com.intellij.database.dataSource.DataSourceUiUtil;
import com.intellij.database.dataSource.DatabaseArtifactList;
import com.intellij.database.dataSource.DatabaseDriver;
import com.intellij.database.dataSource.DatabaseDriverImpl;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.dataSource.validation.DatabaseDriverValidator;
import com.intellij.database.dataSource.validation.NamedProgressive;
import com.intellij.database.dialects.DatabaseErrorHandler;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.JdbcUtil;
import com.intellij.database.view.ui.DatabaseConfigEditor;
import com.intellij.database.view.ui.DatabaseDriverConfigurable;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.ui.UIUtil;

import java.awt.Component;
import java.io.EOFException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.security.Security;
import java.sql.SQLException;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;

import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract base for dialect error handlers; subclasses refine the password and connection checks
 * and reuse the protected helpers for message building, fixes and error offsets.
 */
public abstract class BaseDatabaseErrorHandler implements DatabaseErrorHandler {

  /**
   * Name of the JVM security property listing disabled TLS algorithms; it is read both from the
   * data source VM options and from the local JVM.
   */
  private static final String PROPERTY_TLS_DISABLED_ALGS = "jdk.tls.disabledAlgorithms";

  /**
   * Logger keyed by the concrete subclass, because getClass() is evaluated per instance.
   */
  protected final Logger LOG = Logger.getInstance(getClass());

  /**
   * The original throwable decides the KnownException shortcut, while the root cause picks the
   * branch; the order of the else-if chain matters because several cause types overlap.
   */
  @Override
  public @NotNull String getErrorMessage(@Nullable LocalDataSource dataSource,
                                         @NotNull Throwable original, @NotNull Throwable cause,
                                         @Nullable Consumer<? super Fix> fixes) {
    if (original instanceof KnownException) {
      if (fixes != null) {
        for (Fix fix : ((KnownException)original).fixes) {
          fixes.consume(fix);
        }
      }
      return original.getMessage();
    }

    @Nls StringBuilder sb = new StringBuilder();
    String causeMsg = JdbcUtil.getMessage(cause);
    String origMsg = JdbcUtil.getMessage(original);

    // A wrapping SQLException with its own distinct text is written first, so the message shows
    // both the wrapper and the root cause without repeating identical text.
    if (original != cause && original instanceof SQLException && !origMsg.equals(causeMsg)) {
      appendGenericMessage(original, sb);
    }

    if (cause instanceof UnsupportedOperationException) {
      sb.append(causeMsg);
    }
    else if (cause instanceof SQLException) {
      // Skips the cause text if appendGenericMessage above already wrote it, which avoids a
      // duplicated line.
      if (StringUtil.indexOf(sb, causeMsg) == -1) {
        sb.append(JdbcUtil.getMessagePrefix(cause)).append(causeMsg);
      }
      // Follows the SQLException next-chain recursively, resolving each link against its own root
      // cause and sharing the same fixes consumer; the next != cause check stops a
      // self-referencing chain from looping.
      SQLException next = ObjectUtils.doIfCast(cause, SQLException.class, ex -> ex.getNextException());
      if (next != null && next != cause) {
        sb.append("\n").append(getErrorMessage(dataSource, next, ExceptionUtil.getRootCause(next), fixes));
      }
    }
    else if (cause instanceof ClassNotFoundException) {
      handleClassNotFound(sb, dataSource, cause.getMessage(), fixes);
    }
    else if (cause instanceof ExecutionException) {
      // The driver may be null; every fix helper below drops the fix in that case, so only the
      // text is produced.
      DatabaseDriver driver = dataSource == null ? null : dataSource.getDatabaseDriver();
      if (causeMsg.contains("java.lang.ClassNotFoundException")) {
        // Pulls the class name out of the message text, e.g. "java.lang.ClassNotFoundException:
        // org.example.Driver" gives "org.example.Driver"; with no match, null is passed and
        // handleClassNotFound prints it as empty.
        Matcher matcher = Pattern.compile("java\\.lang\\.ClassNotFoundException:\\s+((?:\\w+\\.)*\\w+)").matcher(causeMsg);
        handleClassNotFound(sb, dataSource, matcher.find() ? matcher.group(1) : null, fixes);
      }
      else if (causeMsg.contains("java.lang.InstantiationException")) {
        Matcher matcher = Pattern.compile("java\\.lang\\.InstantiationException:\\s+((?:\\w+\\.)*\\w+)").matcher(causeMsg);
        sb.append(DatabaseBundle.message("message.driver.class.not.instantiable", matcher.find() ? matcher.group(1) : ""));
        addChangeClassFix(driver, fixes);
      }
      else if (causeMsg.contains("java.lang.UnsupportedClassVersionError")) {
        Matcher matcher = Pattern.compile("java.lang.UnsupportedClassVersionError:\\s+((?:\\w+/)*\\w+)").matcher(causeMsg);
        // The error reports the class in internal form with slashes, so "com/example/Driver" is
        // shown as "com.example.Driver".
        sb.append(DatabaseBundle.message("message.driver.class.wrong.version", matcher.find() ? matcher.group(1).replace('/', '.') : ""));
        addEditDriverFix(driver, fixes);
      }
      else {
        sb.append(causeMsg);
        LOG.warn(cause);
      }
    }
    else if (cause instanceof RemoteException) {
      // Appends the throwable itself, so its class name appears along with its message.
      sb.append(cause);
      LOG.warn(cause);
    }
    else if (causeMsg.contains("Protocol family unavailable")) {
      sb.append(causeMsg);
      if (dataSource != null && fixes != null) {
        addPreferIPv4Fix(dataSource, fixes);
      }
    }
    else if (isNoSslProtocol(causeMsg)) {
      sb.append(causeMsg);
      if (dataSource != null && fixes != null) {
        addEnableDisabledProtocols(dataSource, fixes, sb);
      }
    }
    else if (cause instanceof EOFException && original instanceof RemoteException) {
      sb.append(dataSource == null ? "unknown data source" : dataSource.getName()).append(": process exited");
    }
    else if (cause instanceof IOException) {
      // A wrapping SQLException's own text is already written above, so the cause's text follows it.
      sb.append(causeMsg);
      LOG.warn(cause);
    }
    else if (cause instanceof SuppressUserStackTrace) {
      sb.append(causeMsg);
    }
    else if (cause instanceof JdbcEngine.UnsafeUpdateRolledBackException) {
      sb.append(cause.getMessage());
    }
    else if (cause instanceof OutOfMemoryError) {
      sb.append(DatabaseBundle.message("error.message.remote.oomerror", dataSource == null ? null : dataSource.getName()));
    }
    else if (original instanceof NoClassDefFoundError) {
      sb.append(DatabaseBundle.message("missing.driver.class", original.getMessage()));
      LOG.warn(cause);
    }
    else {
      sb.append(causeMsg);
      LOG.warn(original);
    }
    return sb.toString();
  }

  /**
   * True only when the text names an SSLHandshakeException and also carries one of the
   * protocol-mismatch phrases; either alone is not enough.
   */
  protected static boolean isNoSslProtocol(String causeMsg) {
    return
      causeMsg.contains("javax.net.ssl.SSLHandshakeException") &&
      (causeMsg.contains("No appropriate protocol") ||
       causeMsg.contains("protocol_version") ||
       causeMsg.contains("The server selected protocol version"));
  }

  /**
   * A value set in the data source VM options takes precedence over the local JVM security
   * property. For example, "SSLv3, TLSv1, TLSv1.1" splits into three entries and yields an edit
   * fix plus one enable fix each for TLSv1 and TLSv1.1. When both sources are null, the list is
   * empty and only the edit fix is offered.
   */
  protected static void addEnableDisabledProtocols(@NotNull LocalDataSource dataSource,
                                                   @Nullable Consumer<? super Fix> fixes,
                                                   @NotNull StringBuilder sb) {
    String disabledRemote = getPropValue(dataSource.getVmOptions(), PROPERTY_TLS_DISABLED_ALGS);
    String disabledLocal = Security.getProperty(PROPERTY_TLS_DISABLED_ALGS);
    String disabled = disabledRemote == null ? disabledLocal : disabledRemote;

    sb.append("\n\n")
      .append(DatabaseBundle.message("required.algorithm.may.be.disabled", disabled));

    setOptionFix(DatabaseBundle.message("edit.disabled.algorithms"), dataSource, fixes, PROPERTY_TLS_DISABLED_ALGS, disabled);
    String[] list = disabled == null ? ArrayUtil.EMPTY_STRING_ARRAY : disabled.split("\\s*,\\s*");
    addEnableTls(dataSource, fixes, list, "TLSv1");
    addEnableTls(dataSource, fixes, list, "TLSv1.1");
  }

  /**
   * Matches whole entries only, so "TLSv1.1" does not count as "TLSv1". Example: the list [SSLv3,
   * TLSv1, RC4] with tls "TLSv1" produces the option value "SSLv3, RC4".
   */
  private static void addEnableTls(@NotNull LocalDataSource dataSource, @Nullable Consumer<? super Fix> fixes, String[] list, String tls) {
    if (ArrayUtil.indexOf(list, tls) == -1) return;
    String newDisabled = StringUtil.join(JBIterable.of(list).filter(option -> !option.equals(tls)), ", ");
    setOptionFix(DatabaseBundle.message("enable.0", tls), dataSource, fixes, PROPERTY_TLS_DISABLED_ALGS, newDisabled);
  }

  /**
   * Checks the data source first, then the driver, and stops at the first one that sets
   * preferIPv4Stack, offering its removal only when the value is "true". When neither sets it and
   * the IDE JVM itself prefers IPv4, it offers to set the property to false on the data source and
   * the driver.
   */
  private static void addPreferIPv4Fix(@NotNull LocalDataSource dataSource,
                                       @Nullable Consumer<? super Fix> fixes) {
    if (removeOrRemoveForced(dataSource, fixes, false)) return;

    DatabaseDriver driver = dataSource.getDatabaseDriver();
    if (driver != null && removeOrRemoveForced(driver, fixes, false)) return;
    
    // preferIPv4Stack is specified in ilj properties?
    boolean idePreferIPv4 = Boolean.TRUE.equals(
      Boolean.valueOf(System.getProperty("java.net.preferIPv4Stack", "false")));
    if (idePreferIPv4) {
      if (!removeOrRemoveForced(dataSource, fixes, true)) return;
      if (driver != null && !removeOrRemoveForced(driver, fixes, true)) return;
    }
  }

  /**
   * Returns true when the property counts as handled, so the caller stops. In removal mode, a
   * missing value returns false, "true" adds a removal fix, and any other value returns true with
   * no fix. In set mode, an existing "false" returns false and anything else adds a fix to set it
   * to false.
   */
  private static boolean removeOrRemoveForced(@NotNull Object driverOrDataSource,
                                              @Nullable Consumer<? super Fix> fixes,
                                              boolean set) {
    LocalDataSource ds = ObjectUtils.tryCast(driverOrDataSource, LocalDataSource.class);
    DatabaseDriver dr = ObjectUtils.tryCast(driverOrDataSource, DatabaseDriver.class);
    // Callers pass only a LocalDataSource or a DatabaseDriver.
    assert ds != null || dr != null;
    String forcedVal = getIPv4Value(dr == null ? ds.getVmOptions() : dr.getVmOptions());
    if (set) {
      if ("false".equals(forcedVal)) return false;
    }
    else if (forcedVal == null) {
      return false;
    }
    else if ("true".equals(forcedVal)) {
    }
    else {
      return true;
    }
    String text;
    if (set) {
      // The last argument selects the message wording: 0 for driver settings, 1 for data source
      // settings.
      text = DatabaseBundle.message("set.d.0.false.in.1.choice.0.driver.1.data.source.settings", "java.net.preferIPv4Stack", ds == null ? 0 : 1);
    }
    else {
      text = DatabaseBundle.message("remove.d.0.from.1.choice.0.driver.1.data.source.settings", "java.net.preferIPv4Stack", ds == null ? 0 : 1);
    }
    // A null value tells setOption to drop the property instead of setting it.
    setOptionFix(text, driverOrDataSource, fixes, "java.net.preferIPv4Stack", set ? "false" : null);
    return true;
  }

  private static void setOptionFix(@Nls @NotNull String text, @NotNull Object driverOrDataSource,
                                   @Nullable Consumer<? super Fix> fixes,
                                   @NotNull String name, @Nullable String val) {
    // Chooses the overload by runtime type; anything that is not a LocalDataSource is cast to
    // DatabaseDriver.
    if (driverOrDataSource instanceof LocalDataSource)
      setOptionFix(text, (LocalDataSource)driverOrDataSource, fixes, name, val);
    else
      setOptionFix(text, (DatabaseDriver)driverOrDataSource, fixes, name, val);
  }

  private static void setOptionFix(@Nls @NotNull String text, @NotNull DatabaseDriver driver,
                                   @Nullable Consumer<? super Fix> fixes, @NotNull String name, @Nullable String val) {
    // When applied, the fix edits the driver copy held by the settings configurable and then moves
    // focus to its VM options editor.
    addSettingsFix(fixes, text, driver, c -> {
      DataSourceUiUtil.modify(d -> {
        DatabaseDriverImpl dr = (DatabaseDriverImpl)d;
        dr.setVmOptions(setOption(dr.getVmOptions(), name, val));
      }, c);
      focusVmOptions(c);
    });
  }

  private static void setOptionFix(@Nls @NotNull String text, @NotNull LocalDataSource dataSource,
                                   @Nullable Consumer<? super Fix> fixes, @NotNull String name, @Nullable String val) {
    // Same as the driver variant, but it edits the data source copy in the data source
    // configurable.
    addSettingsFix(fixes, text, dataSource, c -> {
      DataSourceUiUtil.modify(c, ds -> {
        LocalDataSource lds = (LocalDataSource)ds;
        lds.setVmOptions(setOption(lds.getVmOptions(), name, val));
      });
      focusVmOptions(c);
    });
  }

  /**
   * Reads the current VM options text and selects the advanced panel, then looks for the command
   * line editor showing exactly that text, so focus lands on the VM options field and not on some
   * other editor; other configurable types are ignored.
   */
  protected static void focusVmOptions(AbstractDatabaseConfigurable<?> c) {
    String vmOptions;
    JComponent panel;
    if (c instanceof DataSourceConfigurable) {
      DataSourceConfigurable dsc = (DataSourceConfigurable)c;
      vmOptions = dsc.getTempDataSource().getVmOptions();
      panel = dsc.selectAdvancedPanel();
    }
    else if (c instanceof DatabaseDriverConfigurable) {
      DatabaseDriverConfigurable drc = (DatabaseDriverConfigurable)c;
      vmOptions = drc.getTempDriver().getVmOptions();
      panel = drc.selectAdvancedPanel();
    }
    else return;
    // Compares the editor text with the VM options read above, which already include the change
    // made just before this call.
    Condition<RawCommandLineEditor> filter = e -> e.getText().equals(vmOptions);
    Project project = c.getProject();
    findComponent(project, panel, RawCommandLineEditor.class, filter, e -> {
      if (e != null) IdeFocusManager.getInstance(project).requestFocus(e.getTextField(), true);
    });
  }

  /**
   * Waits until focus settles, since the panel has only just been selected. It then hands the
   * consumer the first component that passes the filter, falling back to the first component of
   * the class. The consumer gets null if the panel has none.
   */
  private static <T extends Component> void findComponent(Project project,
                                                          JComponent panel, Class<T> clazz,
                                                          Condition<? super T> filter, Consumer<? super T> consumer) {
    IdeFocusManager.getInstance(project).doWhenFocusSettlesDown(() -> {
      JBIterable<T> editors = UIUtil.uiTraverser(panel).filter(clazz).collect();
      consumer.consume(editors.filter(filter).append(editors).first());
    });
  }

  /**
   * Parses the option string as a command line. A null value goes through replaceOrAppend with an
   * empty replacement for the -Dname parameter. Otherwise addProperty writes -Dname=val, and the
   * list is serialized back to a string.
   */
  private static @NotNull String setOption(String options, @NotNull String name, @Nullable String val) {
    ParametersList list = new ParametersList();
    list.addParametersString(options);
    if (val == null) {
      list.replaceOrAppend("-D" + name, "");
    }
    else list.addProperty(name, val);
    return list.getParametersString();
  }

  private static @Nullable String getIPv4Value(String options) {
    return getPropValue(options, "java.net.preferIPv4Stack");
  }

  /**
   * Returns the value of -Dname from a command-line style option string, or null when the property
   * is absent.
   */
  private static @Nullable String getPropValue(String options, String name) {
    ParametersList dsParams = new ParametersList();
    dsParams.addParametersString(options);
    return dsParams.getPropertyValue(name);
  }

  /**
   * Opens the driver settings without further action; nothing is added when the driver or the
   * consumer is null.
   */
  protected void addEditDriverFix(DatabaseDriver driver, @Nullable Consumer<? super Fix> fixes) {
    addSettingsFix(fixes, DatabaseBundle.message("DatabaseErrorHandler.edit.driver"), driver, c -> {
    });
  }

  /**
   * Has three outcomes. If the driver lists no artifacts, it gives an edit-driver fix. If the
   * driver has artifacts but the data source has no driver files, it gives a download or switch
   * fix. Otherwise, including when there is no driver, it gives a change-driver-class fix.
   */
  protected void handleClassNotFound(StringBuilder sb, @Nullable LocalDataSource dataSource, @Nullable String message, @Nullable Consumer<? super Fix> fixes) {
    sb.append(DatabaseBundle.message("message.driver.class.not.found.text", StringUtil.notNullize(message)));
    DatabaseDriver driver = dataSource == null ? null : dataSource.getDatabaseDriver();
    if (driver != null && !DbImplUtil.hasDriverFiles(dataSource)) {
      if (driver.getArtifacts().isEmpty()) {
        sb.append(" ").append(DatabaseBundle.message("DataSourceConfigurable.no.driver.files"));
        addEditDriverFix(driver, fixes);
        return;
      }
      // When the artifact files are already up to date, the text says the drivers are not
      // configured and the fix is labelled as switching to the latest. Otherwise it says they are
      // not downloaded. Both labels run the same downloader task.
      boolean downloaded = DatabaseDriverValidator.isDriverFilesUpToDate(driver, driver.getArtifacts());
      sb.append(" ").append(DatabaseBundle.message(downloaded ? "DataSourceConfigurable.drivers.not.configured"
                                                              : "DataSourceConfigurable.drivers.not.downloaded"));
      if (fixes != null) fixes.consume(new Fix() {
        @Override
        public String getName() {
          return DatabaseBundle.message(downloaded ? "DataSourceConfigurable.switch.to.latest"
                                                   : "DataSourceConfigurable.download.driver");
        }

        @Override
        public void apply(@Nullable DatabaseConfigEditor editor) {
          NamedProgressive task = DatabaseDriverValidator.createDownloaderTask(dataSource, editor);
          // Runs the downloader as a cancellable modal task against whatever project is guessed to
          // be current.
          new Task.Modal(ProjectUtil.guessCurrentProject(null), task.getName(), true) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
              task.run(indicator);
            }
          }.queue();
        }
      });
    }
    else addChangeClassFix(driver, fixes);
  }

  /**
   * Opens the driver settings and focuses the driver class selector.
   */
  protected void addChangeClassFix(DatabaseDriver driver, @Nullable Consumer<? super Fix> fixes) {
    addSettingsFix(fixes, DatabaseBundle.message("DatabaseErrorHandler.change.driver.class"), driver, c -> {
      c.focusDriverClassSelector();
    });
  }

  /**
   * Base defaults: gives no answer (null) about password requests and treats no SQLException as an
   * expired password or an unusable connection; dialects override these.
   */
  @Override
  public @Nullable Boolean mayRequestPassword(@NotNull SQLException e) {
    return null;
  }

  @Override
  public boolean isPasswordExpired(@NotNull SQLException e) {
    return false;
  }

  @Override
  public boolean isConnectionUnusable(@NotNull SQLException e) {
    return false;
  }

  /**
   * Does nothing when the message text is already in the builder. For multi-line text, it puts the
   * trimmed prefix on its own line and adds a tab after every run of line breaks, so "a\n\nb"
   * becomes "\ta\n\n\tb" under the prefix. Either way it ends with a newline.
   */
  protected static void appendGenericMessage(@NotNull Throwable e, @NotNull StringBuilder sb) {
    String message = JdbcUtil.getMessage(e);
    if (StringUtil.indexOf(sb, message) == -1) {
      if (message.contains("\n")) {
        String m = LINE_BREAK_PATTERN.matcher(message).replaceAll(r -> r.group(0) + "\t");
        sb.append(JdbcUtil.getMessagePrefix(e).trim());
        sb.append("\n\t");
        sb.append(m);
        sb.append("\n");
      }
      else {
        sb.append(JdbcUtil.getMessagePrefix(e)).append(message).append("\n");
      }
    }
  }

  private static final Pattern LINE_BREAK_PATTERN = Pattern.compile("\n+");

  /**
   * Runs appendGenericMessage on an empty builder, so the duplicate check never applies.
   */
  protected static @NotNull String getGenericMessage(@NotNull Throwable t) {
    StringBuilder sb = new StringBuilder();
    appendGenericMessage(t, sb);
    return sb.toString();
  }

  /**
   * Finds text near a given start offset in the query and returns its offset, or -1 if it is not
   * found.
   */
  public interface StringFinder {
    int find(@NotNull String queryText, @NotNull String near, int startOffset);
  }

  /**
   * A group index of zero or less means the pattern has no such group. Returns -1 when the pattern
   * does not match the message at all.
   */
  protected static int getOffsetFromMessageImpl(@NotNull @RegExp String pattern,
                                                int groupNear, int groupLine, int groupColumn,
                                                @NotNull String message, @NotNull String queryText,
                                                @Nullable StringFinder finder) {
    Matcher matcher = Pattern.compile(pattern).matcher(message);
    if (matcher.find()) {
      return getOffsetFromMessageImpl(queryText,
                                      groupNear > 0 ? matcher.group(groupNear) : null,
                                      groupLine > 0 ? matcher.group(groupLine) : null,
                                      groupColumn > 0 ? matcher.group(groupColumn) : null,
                                      finder);
    }
    return -1;
  }

  protected static int getOffsetFromMessageImpl(@NotNull String queryText,
                                                @Nullable String near,
                                                @Nullable String strLine,
                                                @Nullable String strColumn,
                                                @Nullable StringFinder finder) {
    int line = strLine == null ? -1 : StringUtil.parseInt(strLine, -1);
    int column = strColumn == null ? -1 : StringUtil.parseInt(strColumn, -1);
    int offset = strLine == null || line == -1 ? column < 0 ? -1 : column - 1 :
                 StringUtil.lineColToOffset(queryText, line - 1, column < 0 ? 0 : column - 1);
    if (line > -1 && column > -1) return offset;
    if (near == null || finder == null) return offset;
    int refined = finder.find(queryText, near, offset);
    return refined == -1 ? offset : refined;
  }

  /**
   * Runs the language's lexer over the whole query and looks for the first token at or after
   * startOffset. Pieces longer than cropping are matched as case-insensitive prefixes of tokens;
   * shorter ones must equal a token ignoring case. With no parser, or no matching token, it falls
   * back to a plain case-insensitive substring search.
   */
  protected static StringFinder byTokenFinder(@NotNull Language language, @NotNull Project project, int cropping) {
    return (query, piece, startOffset) -> {
      ParserDefinition parser = LanguageParserDefinitions.INSTANCE.findSingle(language);
      if (parser == null) return StringUtil.indexOfIgnoreCase(query, piece, startOffset);
      Lexer lexer = parser.createLexer(project);
      lexer.start(query);
      boolean croppedMode = piece.length() > cropping;
      while (lexer.getTokenType() != null) {
        if (lexer.getTokenStart() >= startOffset &&
            (croppedMode ? StringUtil.startsWithIgnoreCase(lexer.getTokenText(), piece) : lexer.getTokenText().equalsIgnoreCase(piece))) {
          return lexer.getTokenStart();
        }
        lexer.advance();
      }
      return StringUtil.indexOfIgnoreCase(query, piece, startOffset);
    };
  }

  /**
   * Adds a fix that opens the data source settings, only when both the consumer and the data
   * source are non-null.
   */
  public static void addSettingsFix(@Nullable Consumer<? super Fix> fixes,
                                    @Nls @NotNull String name,
                                    @Nullable LocalDataSource ds,
                                    @NotNull Consumer<? super DataSourceConfigurable> consumer) {
    if (fixes != null && ds != null) fixes.consume(DataSourceUiUtil.settingsFix(name, ds, consumer));
  }

  /**
   * Driver counterpart: adds the fix only when both the consumer and the driver are non-null.
   */
  public static void addSettingsFix(@Nullable Consumer<? super Fix> fixes,
                                    @Nls @NotNull String name,
                                    @Nullable DatabaseDriver dr,
                                    @NotNull Consumer<? super DatabaseDriverConfigurable> consumer) {
    if (fixes != null && dr != null) fixes.consume(DataSourceUiUtil.settingsFix(name, dr, consumer));
  }

  @NotNull
  public static Fix createSetUpArtifactFix(DatabaseDriver driver, boolean navigate,
                                           Supplier<DatabaseArtifactList.@Nullable ArtifactVersion> artifact) {
    // The supplier is called only when the fix is applied; a null version does nothing. Otherwise
    // the artifact reference is added to the driver copy with the "stable" channel and then
    // downloaded.
    return DataSourceUiUtil.settingsFix(DatabaseBundle.message("set.up.required.libraries"), driver, navigate,
                                    configurable -> {
                                      DatabaseArtifactList.ArtifactVersion version = artifact.get();
                                      if (version == null) return;
                                      DataSourceUiUtil.modify(d -> ((DatabaseDriverImpl)d).getArtifacts().add(
                                        DatabaseDriverImpl.createArtifactRef(version.artifact.id, version.version, "stable")),
                                             configurable);
                                      download(driver, configurable, version);
                                    });
  }

  /**
   * Runs the download synchronously under the current global progress indicator when there is one,
   * and otherwise queues it as a cancellable modal task for the configurable's project.
   */
  public static void download(DatabaseDriver driver, DatabaseDriverConfigurable configurable, DatabaseArtifactList.ArtifactVersion artifact) {
    ProgressIndicator indicator = ProgressIndicatorProvider.getGlobalProgressIndicator();
    NamedProgressive downloader = DatabaseDriverValidator.createDownloadTask(artifact, driver, configurable.getController());
    if (indicator != null) {
      downloader.run(indicator);
      return;
    }
    new Task.Modal(configurable.getProject(), downloader.getName(), true) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        downloader.run(indicator);
      }
    }.queue();
  }

}
