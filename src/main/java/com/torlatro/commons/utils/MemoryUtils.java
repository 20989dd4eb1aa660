package com.torlatro.commons.utils;

import com.sun.management.OperatingSystemMXBean;
import com.torlatro.commons.script.ProcessObserver;
import com.torlatro.commons.script.ScriptExecutionException;
import com.torlatro.commons.script.ScriptExecutorImpl;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Class intended to collect memory usage information and compile it into formatted reports.
 * <p>
 * The memory utilization methods return values that go from 0 to 1, where 0 is 0% and 1 is 100%.
 */
public class MemoryUtils {

  /**
   * The leading spaces match the width of the "%25s (MB): " label in LOG_FORMAT_MEMORY, so the
   * headers sit over the numeric columns.
   */
  private static final String LOG_FORMAT_HEADER = "                                %10s \t %10s \t %10s \t %10s";
  /**
   * The 22 leading spaces match "Physical memory (MB): ", keeping the headers over the value
   * columns.
   */
  private static final String LOG_FORMAT_HEADER_OS = "                      %10s \t %10s";
  /**
   * All "%f" formats need SharedUtils.toMB to return a floating-point value, or String.format
   * throws IllegalFormatConversionException.
   */
  private static final String LOG_FORMAT_HEAP_USED = "Heap memory used (MB): %10.0f";
  private static final String LOG_FORMAT_MEMORY = "%25s (MB): %10.0f \t %10.0f \t %10.0f \t %10.0f";
  private static final String LOG_FORMAT_PHYSICAL = "Physical memory (MB): %10.0f \t %10.0f";
  private static final String LOG_FORMAT_SWAP = "Swap memory     (MB): %10.0f \t %10.0f";
  private static final String LOG_FORMAT_VIRTUAL_COMMITTED = "CommittedVirtualMemorySize (MB): %10.0f";
  private static final String LINE_SEPARATOR = System.getProperty("line.separator");


  /**
   * Convenient method that returns a formatted string with memory usage information. Useful for
   * logging.
   */
  public static String getHeapUsedForJVM(MemoryMXBean memoryBean) {
    // A null bean falls back to the platform MemoryMXBean.
    if (memoryBean == null) {
      memoryBean = ManagementFactory.getMemoryMXBean();
    }

    MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
    long used = heapUsage.getUsed();

    return String.format(LOG_FORMAT_HEAP_USED, SharedUtils.toMB(used));
  }

  /**
   * Gets the percentage of heap memory currently used by the Java virtual machine.
   */
  public static double getHeapUtilizationForJVM(MemoryMXBean memoryBean) {
    if (memoryBean == null) {
      memoryBean = ManagementFactory.getMemoryMXBean();
    }

    MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();

    // getMax() is -1 when the maximum is undefined, so the result stays within 0..1 only while the
    // heap has a defined maximum.
    return ((double) heapUsage.getUsed()) / heapUsage.getMax();
  }

  /**
   * Gets a formatted String report on memory usage by the JVM. Includes heap and non-heap usage (in
   * MB) and usage of individual memory pools.
   */
  public static String getJVMMemoryReport(String lineSeparator) {
    // A null separator falls back to the system line separator.
    if (lineSeparator == null) {
      lineSeparator = LINE_SEPARATOR;
    }

    StringBuilder sb = new StringBuilder();

    MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    MemoryUsage nonHeapUsage = memoryBean.getNonHeapMemoryUsage();
    MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();

    String line;
    line =
        String.format(LOG_FORMAT_HEADER, "Initial", "Used", "Reserved", "Maximum");
    sb.append(line).append(lineSeparator);

    line =
        String.format(LOG_FORMAT_MEMORY, "Heap memory", SharedUtils.toMB(heapUsage.getInit()),
            SharedUtils.toMB(heapUsage.getUsed()), SharedUtils.toMB(heapUsage.getCommitted()),
            SharedUtils.toMB(heapUsage.getMax()));
    sb.append(line).append(lineSeparator);

    line =
        String.format(LOG_FORMAT_MEMORY, "Non-Heap memory", SharedUtils.toMB(nonHeapUsage.getInit()),
            SharedUtils.toMB(nonHeapUsage.getUsed()), SharedUtils.toMB(nonHeapUsage.getCommitted()),
            SharedUtils.toMB(nonHeapUsage.getMax()));
    sb.append(line).append(lineSeparator);

    // This adds a blank line, the pool heading and another blank line before the per-pool rows.
    sb.append(lineSeparator);
    sb.append("Memory pools:");
    sb.append(lineSeparator);
    sb.append(lineSeparator);

    MemoryUsage usage;
    List<MemoryPoolMXBean> memoryPools = ManagementFactory.getMemoryPoolMXBeans();
    for (MemoryPoolMXBean memoryPool : memoryPools) {
      usage = memoryPool.getUsage();
      line =
          String.format(LOG_FORMAT_MEMORY, memoryPool.getName(), SharedUtils.toMB(usage.getInit()),
              SharedUtils.toMB(usage.getUsed()), SharedUtils.toMB(usage.getCommitted()),
              SharedUtils.toMB(usage.getMax()));
      sb.append(line).append(lineSeparator);
    }

    return sb.toString();
  }

  /**
   * Gets the percentage of non-heap memory currently used by the Java virtual machine.
   */
  public static double getNonHeapUtilizationForJVM(MemoryMXBean memoryBean) {
    if (memoryBean == null) {
      memoryBean = ManagementFactory.getMemoryMXBean();
    }

    MemoryUsage nonHeapUsage = memoryBean.getNonHeapMemoryUsage();

    // Non-heap memory often has no defined maximum, and getMax() then returns -1, so this ratio is
    // within 0..1 only when a maximum is set.
    return ((double) nonHeapUsage.getUsed()) / nonHeapUsage.getMax();
  }

  /**
   * Returns the result of executing "free -m" on the command line.
   */
  public static List<String> getOSFreeMemoryReport() throws ScriptExecutionException {
    final String cmd = "free -m";
    ProcessObserver processObserver = new ProcessObserver(cmd);
    ScriptExecutorImpl scriptExecutor = new ScriptExecutorImpl(processObserver);
    scriptExecutor.executeScript(cmd, null);
    // The observer handed to the executor collects the console lines, so they are read only after
    // executeScript returns.
    return processObserver.getConsoleOutput();
  }

  /**
   * Returns the result of executing "free -m" on the command line as a formatted report.
   *
   * @param lineSeparator The string used to separate each line of the output.
   */
  public static String getOSFreeMemoryReportAsString(String lineSeparator)
      throws ScriptExecutionException {
    return getOSFreeMemoryReportAsString(getOSFreeMemoryReport(), lineSeparator);
  }

  /**
   * Gets a formatted String report on OS memory usage (in MB).
   *
   * @param freeMemoryReport The string output of running the shell command: "free -m".
   * @param lineSeparator The string used to separate each line of the output.
   */
  public static String getOSFreeMemoryReportAsString(List<String> freeMemoryReport,
      String lineSeparator) throws ScriptExecutionException {
    // Unlike the other reports, a null separator is not defaulted here: StringUtils.join treats it
    // as empty, and a null list returns null.
    return StringUtils.join(freeMemoryReport, lineSeparator);
  }

  /**
   * Gets a formatted String report on memory usage (in MB) gathered by Java on the operating
   * system.
   *
   * @param lineSeparator The string used to separate each line of the output.
   */
  public static String getOSMemoryReportViaJava(String lineSeparator) {
    if (lineSeparator == null) {
      lineSeparator = LINE_SEPARATOR;
    }

    // The cast needs the platform bean to implement the com.sun.management interface, otherwise it
    // throws ClassCastException.
    OperatingSystemMXBean osBean =
        (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    StringBuilder sb = new StringBuilder();

    String line;

    line = String.format(LOG_FORMAT_HEADER_OS, "Free", "Total");
    sb.append(line).append(lineSeparator);

    line =
        String.format(LOG_FORMAT_PHYSICAL, SharedUtils.toMB(osBean.getFreePhysicalMemorySize()),
            SharedUtils.toMB(osBean.getTotalPhysicalMemorySize()));
    sb.append(line).append(lineSeparator);

    line =
        String
            .format(LOG_FORMAT_SWAP, SharedUtils.toMB(osBean.getFreeSwapSpaceSize()), SharedUtils
                .toMB(osBean.getTotalSwapSpaceSize()));
    sb.append(line).append(lineSeparator);

    line = "------------------------------------------------------------------------------";
    sb.append(line).append(lineSeparator);

    line =
        String.format(LOG_FORMAT_VIRTUAL_COMMITTED,
            SharedUtils.toMB(osBean.getCommittedVirtualMemorySize()));
    // The last line gets no trailing separator, unlike the lines of the JVM report.
    sb.append(line);

    return sb.toString();
  }

  /**
   * Gets the physical memory available on the server.
   *
   * @param freeMemoryReport The string output of running the shell command: "free -m".
   */
  public static int getPhysicalMemoryFreeMB(List<String> freeMemoryReport)
      throws ScriptExecutionException {
    // the line holding the value depends on how many lines the report has
    if (freeMemoryReport.size() == 4) {
      // A four-line report carries the value on its third line, and a three-line report on its
      // second.
      String physicalMemoryString = freeMemoryReport.get(2);
      // The value is the text after the last space, so a trailing space leaves an empty string and
      // Integer.parseInt throws NumberFormatException.
      return Integer.parseInt(physicalMemoryString.substring(physicalMemoryString
          .lastIndexOf(" ") + 1));
    } else if (freeMemoryReport.size() == 3) {
      String physicalMemoryString = freeMemoryReport.get(1);
      return Integer.parseInt(physicalMemoryString.substring(physicalMemoryString
          .lastIndexOf(" ") + 1));
    } else {
      // Any other line count, including an empty report, yields 0, which makes the OS utilization
      // come out as 1.
      return 0;
    }
  }

  /**
   * Gets the percentage of physical memory currently used by the operating system.
   */
  public static double getPhysicalMemoryUtilizationForOS() throws ScriptExecutionException {
    return getPhysicalMemoryUtilizationForOS(getOSFreeMemoryReport());
  }

  /**
   * Gets the percentage of physical memory currently used by the operating system.
   *
   * @param freeMemoryReport The string output of running the shell command: "free -m".
   */
  public static double getPhysicalMemoryUtilizationForOS(List<String> freeMemoryReport)
      throws ScriptExecutionException {
    OperatingSystemMXBean osBean =
        (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    // For example, 2048 MB free of 8192 MB total gives 1 - 2048/8192 = 0.75.
    return 1 - ((double) getPhysicalMemoryFreeMB(freeMemoryReport))
        / SharedUtils.toMB(osBean.getTotalPhysicalMemorySize());
  }

}
