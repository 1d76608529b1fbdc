package kd.bos.dts.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dts.define.DestinationRuleConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in of the host platform's data-sync status log: each report is logged and kept, so that
 * it can be read back.
 */
public class DtsStatusReporterFactory {

  private static final Reporter reporter = new Reporter();

  public static Reporter get() {
    return reporter;
  }

  /** One status report; config is null for a config-change report. */
  public static class Report {
    public final DtsStatusType type;
    public final String optype;
    public final DestinationRuleConfig config;
    public final int count;

    Report(DtsStatusType type, String optype, DestinationRuleConfig config, int count) {
      this.type = type;
      this.optype = optype;
      this.config = config;
      this.count = count;
    }
  }

  public static class Reporter {

    private static final Logger logger = LoggerFactory.getLogger(Reporter.class);

    private final List<Report> reports = new CopyOnWriteArrayList<>();

    public void realtimeReport(String gid, DestinationRuleConfig config, String optype, int count,
        DtsStatusType type, long cost) {
      logger.info("{} gid={} {} optype={} count={} cost={}", type, gid, config, optype, count, cost);
      reports.add(new Report(type, optype, config, count));
    }

    public void confInitReport(String optype, DtsStatusType type) {
      logger.info("{} optype={}", type, optype);
      reports.add(new Report(type, optype, null, 0));
    }

    public List<Report> getReports() {
      return reports;
    }
  }
}
