/*
 * Stress-tests a DBLayer by running queries from 100 concurrent threads and printing per-query
 * timings. main registers the "Test" configuration, fetches its DBLayer once, waits 20 seconds,
 * then calls run(), which starts the threads and returns. Each SimulationThread loads the same
 * configuration itself and then loops forever. On each pass it picks one of four SQL statements at
 * random, runs it against the "crm_eppix" pool with the matching parameter row, and folds the
 * elapsed time into a running min, max and total before a short sleep. Nothing in the code stops
 * the threads, so the process keeps running until it is killed.
 */
package net.za.pwnconsulting.dblayer;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.za.pwnconsulting.javaconfig.support.ApplicationContextLocator;

public class DBLayerPerformanceTest {
	/**
	 * DBLayer performance and stress testing
	 * 
	 * Runs 100 threads where each thread runs a query and then sleeps. 
	 */
	static class SimulationThread extends Thread {
		/**
		 * Thread number, used only to tag console output.
		 */
		private int mIndex;

		public SimulationThread(int pIndex) {
			super();
			System.out.println("Thread " + pIndex + " starting...");
			mIndex = pIndex;
		}

		@Override
		public void run() {
			// vSQL and vParams are parallel arrays: the parameter row at index i binds the ?
			// markers of statement i, so query 0 takes three values and query 3 takes none (null).
			String[] vSQL = new String[] {
			/*0*/"SELECT round(sum(charge),2) spend " 
					+ "FROM bill_0120030301, sbd_sub_dets, crm_subs_extra " 
					+ "WHERE subscriber_id = sbd_subscriber_id and sbd_bill_ac_no = eppix_msisdn and group_name = ? " 
					+ "UNION " 
					+ "SELECT round(sum(charge),2) spend " 
					+ "FROM bill_0120030201, sbd_sub_dets, crm_subs_extra " 
					+ "WHERE subscriber_id = sbd_subscriber_id and sbd_bill_ac_no = eppix_msisdn and group_name = ? " 
					+ "UNION " 
					+ "SELECT round(sum(charge),2) spend " 
					+ "FROM bill_0120030101, sbd_sub_dets, crm_subs_extra " 
					+ "WHERE subscriber_id = sbd_subscriber_id and sbd_bill_ac_no = eppix_msisdn and group_name = ?",

			/*1*/"select count(*) AS num_lines from crm_corp_extra a, sbd_sub_dets b where a.eppix_acc_no = b.sbd_bill_ac_no and a.group_name = ?",

			/*2*/"SELECT a.*,b.sbd_bill_ac_no as corp_acc_no,c.*,ls_description, lt_description,"
					+ " b.sbd_firstname as eppix_name, b.sbd_package_code as package,b.sbd_address1 as postadd_line1,"
					+ " b.sbd_address2 as postadd_line2, b.sbd_address3 as postadd_line3,"
					+ "b.sbd_address4 as postadd_city,b.sbd_postcode as postadd_code,sbd_sub_tel as telephone,sbd_fax as fax,"
					+ " sbd_dob as birthday,sbd_email as e_mail, sbd_dialling_no FROM outer(crm_subs_extra a), sbd_sub_dets b,"
					+ " outer(ls_loyalty_subs c, ls_loyalty_status d, lt_loyalty_type e) "
					+ "WHERE a.eppix_msisdn = b.sbd_dialling_no AND sbd_dialling_no = ? "
					+ " AND c.ls_msisdn_no = b.sbd_dialling_no AND c.ls_status = d.ls_type AND c.ls_type = e.lt_type",

			/*3*/"select first 500 customer,alpha,name,address1,address2,address3,date_last_issue, date_created, "
					+ "analysis_codes2, credit_limit, cumulative_sales, bank_account_no, bank_address1,analysis_code_6, "
					+ "delivery_method, bank_branch_code,cp_lower_value,address6,fax,paydays2 from slcustm" };


			Object[][] vParams = new Object[][] { { "CRM Test Group", "CRM Test Group", "CRM Test Group" },
					{ "Religous Group" }, { "8X5550100000" }, null };
			int i = 0;
			// min starts at a large sentinel so the first timing replaces it, and max starts at 0,
			// which any elapsed time also reaches; ave holds a running total that is divided by
			// the run count j only when printed.
			double min = 1000000;
			double max = 0;
			double ave = 0;
			int j = 0;
			try {
				// If loading the configuration or fetching the DBLayer fails, control falls to the
				// outer catch and this thread ends without running any query; failures inside the
				// loop are caught per pass, so the thread keeps going.
				new ApplicationContextLocator().getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test"); 
				DBLayer vDBLayer = new ApplicationContextLocator().getApplicationContext().getDBLayer("Test");
				while (true) {
					try {
						// Math.round(random * 3) gives 0 to 3 unevenly: 0 only below 0.5/3 and 3
						// only from 2.5/3 up, so queries 0 and 3 each run about a sixth of the
						// time and queries 1 and 2 about a third each.
						i = (int) Math.round(Math.random() * 3);
						System.out.println("Running query " + i + " in thread " + mIndex + "....");
						Date vStart = new Date();
						List vRes = vDBLayer.queryDatabase(vSQL[i], vParams[i],"crm_eppix");

						if (i == 3) {
							System.out
									.println("======================================================================");
						}
						System.out.println("Vector result size: " + vRes.size());
						// Elapsed wall-clock time in seconds as a double, e.g. 1250 ms gives 1.25.
						double vDiff = (new Date().getTime() - vStart.getTime()) / 1000.0;
						j++;
						if (vDiff <= min) {
							min = vDiff;
						}
						if (vDiff >= max) {
							max = vDiff;
						}

						ave += vDiff;

						// The (long) cast truncates, so 1.25 seconds prints as 1, while min, max
						// and the mean keep the fraction.
						System.out.println("Finished running query " + i + " in thread " + mIndex + " - time was "
								+ (long)vDiff + " seconds." + " This is run [" + j + "]");
						
						// Prints a summary on every 50th run of this thread; the figures cover
						// only this thread's own runs.
						if ((j %50) ==0) {
							System.out.println("The mean is: " + (ave/j)
									+ ", min is " + min
									+ ", max is " + max
						        );
						}
						// Thread.sleep takes milliseconds, so the pause is only 0 to 5 ms.
						this.sleep(Math.round(Math.random() * 5));
					} catch (Exception e) {
						System.out.println("Exception in thread [" + mIndex + "]: " + e.getMessage());
					}

				}
			} catch (Exception e) {
				System.out.println("Exception in thread [" + mIndex + "]: " + e.getMessage());
			}
		}
	}

	/**
	 * Starts threads 0 to 99 and returns at once without waiting for them.
	 */
	public void run() {
		Vector vThreads = new Vector();
		for (int i = 0; i < 100; i++) {
			SimulationThread vThread = new SimulationThread(i);
			vThread.start();
			vThreads.add(vThread);
		}

	}

	public static void main(String[] args) {
		try {
			
			// A configuration or lookup failure here lands in the catch below, so no thread is
			// started.
			new ApplicationContextLocator().getApplicationContext().addBasicConfiguration("/properties/j2ee-app.xml", "Test"); 

			new ApplicationContextLocator().getApplicationContext().getDBLayer("Test");
			
			System.out.println("Sleeping 20 seconds....");
			Thread.sleep(20000);
			System.out.println("Main thread awoke.  Starting 100 threads simulating 100 users");

			DBLayerPerformanceTest vDBLayerTest = new DBLayerPerformanceTest();
			vDBLayerTest.run();

			System.out.println("100 Threads started...");
		} catch (Exception e) {
			System.out.println("Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
