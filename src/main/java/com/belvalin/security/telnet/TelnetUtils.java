/*
 * Drives a line-based shell login over TelnetIO. connect waits for the login, password and shell
 * prompts in turn. su and exit push and pop user/prompt pairs on two parallel Vectors, so exit can
 * wait for the previous prompt. getCmdContent sends a command and collects its output until one of
 * three ends, chosen by useType: an echoed end marker, the prompt after a Ctrl+C, or the shell
 * prompt after paging through More screens. PROMPT, fcmd and cmdFinished are shared state that one
 * method writes and another reads.
 */
package com.belvalin.security.telnet;

import com.belvalin.security.scmutils.CStringList;
import com.belvalin.security.scmutils.CommaUtils;
import com.belvalin.security.scmutils.StringUtils;

import java.io.IOException;
import java.util.Vector;

public class TelnetUtils {

	/**
	 * The single connection that every send, receive and wait call in this class goes through.
	 */
	public TelnetIO tio = new TelnetIO();
	/**
	 * Current shell prompt. connect, su and exit replace it only on success, and waitEchoMore and
	 * filterContent read it.
	 */
	public String PROMPT = "#";

	protected boolean useCtrlC = false;// 是否使用ctrl+c切换
	protected boolean useMore = false;// 是否使用More切换
	/**
	 * Last command sent by getCmdContent; filterContent drops any output line equal to it, which
	 * is the command's echo.
	 */
	protected String fcmd = "";
	public String LoginPrompt = "login:",
			PasswordPrompt = "Password:", MorePrompt = "--More--";

	public static final int C_NORMAL = 0;// 普通服务器模式
	public static final int C_CTRL_C = 1;// 使用Ctrl+c结束命令输出的服务器模式
	public static final int C_MORE = 2;// 使用More的服务器模式

	/**
	 * 设置服务器类型，见常量定义
	 * 
	 * @param type
	 */
	public void useType(int type) {
		// Both flags are false for C_NORMAL or any other value, and at most one can be true
		// because type equals at most one constant.
		useCtrlC = (type == C_CTRL_C);
		useMore = (type == C_MORE);
	}

	/**
	 * 指定终端符，其他属性采用默认值
	 * 
	 * @param prompt
	 */
	public TelnetUtils(String prompt) {
		// A null Prompt passed to connect or su falls back to this value.
		PROMPT = prompt;
	}

	/**
	 * 连接telnet
	 * 
	 * @param ip
	 * @param port
	 * @param username
	 * @param passwd
	 * @param timeout
	 * @param Prompt
	 * @return int：0 成功；-1 失败
	 */
	public int connect(String ip, int port, String username, String passwd,
			long timeout, String Prompt) {
		String s = null;
		int ret = 0;
		// 解析提示符
		if (Prompt == null)
			Prompt = PROMPT;
		// 连接服务器
		try {
			tio.connect(ip, port);
			// With a null username the login step is skipped and the exchange starts at the
			// password prompt.
			if (username != null) {
				s = wait(LoginPrompt, timeout);
				if (s == null) {
					disconnect();
					return -1;
				}
				ret = sendLine(username);
				if (ret < 0) {
					disconnect();
					return -1;
				}
			}
			s = wait(PasswordPrompt, timeout);
			if (s == null) {
				disconnect();
				return -1;
			}
			ret = sendLine(passwd);
			if (ret < 0) {
				disconnect();
				return -1;
			}
			// Login counts as successful only once the shell prompt is seen; each failure path
			// disconnects first, which also clears the user and prompt stacks.
			s = wait(Prompt, timeout);
			if (s == null) {
				disconnect();
				return -1;
			}
		} catch (Exception e) {
			disconnect();
			return -1;
		}
		// Fields change only after every step succeeded; this entry becomes the bottom of the
		// stacks that exit unwinds.
		PROMPT = Prompt;
		curUser = username;
		hsUserList.add(username);
		hsPromptList.add(Prompt);
		return 0;
	}

	/**
	 * 连接telnet
	 * 
	 * @param ip
	 * @param username
	 * @param passwd
	 * @param timeout
	 * @param Prompt
	 * @return int：0 成功；-1 失败
	 */
	public int connect(String ip, String username, String passwd, long timeout,
			String Prompt) {
		// Uses the standard telnet port 23.
		return connect(ip, 23, username, passwd, timeout, Prompt);
	}

	/**
	 * 断开telnet
	 */
	public void disconnect() {
		// After this, exit returns 0 without sending anything because the stacks are empty;
		// curUser keeps its last value.
		hsUserList.clear();
		hsPromptList.clear();
		try {
			tio.disconnect();
			// The sleep adds a 200 ms pause after closing, and all exceptions are swallowed, so
			// every failure path can call this without its own handler.
			Thread.currentThread().sleep(200);
		} catch (Exception e) {
		}
	}

	// ////////////////////////////////////////////////////////////////
	// 账号切换
	// ////////////////////////////////////////////////////////////////
	// 当前用户列表和切换提示符列表
	private Vector hsUserList = new Vector();
	/**
	 * Parallel stacks in which index i pairs a user with the prompt expected while that user is
	 * active; connect and su push, exit pops.
	 */
	private Vector hsPromptList = new Vector();
	private String curUser = "";

	/**
	 * 账号切换
	 * 
	 * @param username
	 *            用户名
	 * @param passwd
	 *            密码
	 * @param timeout
	 *            超时（毫秒数）
	 * @param Prompt
	 *            切换后提示符，为Null时不切换提示符
	 * @return int：0 成功；-1 失败
	 */
	public int su(String username, String passwd, long timeout, String Prompt) {
		// 当前用户已是目标用户时无需切换
		if (curUser.equals(username))
			return 0;
		String s = null;
		int ret = 0;
		// 解析提示符
		if (Prompt == null)
			Prompt = PROMPT;
		// As root, su is expected to show the new prompt directly, so no password prompt is waited
		// for or answered; otherwise the order is password prompt, password, then new prompt.
		try {
			// shellQuote keeps a username containing spaces or quotes as one argument; "su -"
			// starts a login shell.
			ret = sendLine("su - " + shellQuote(username));
			if (ret < 0) {
				disconnect();
				return -1;
			}
			// 若是在root身份，切换后不需要输入密码认证，也不需要取等待输入密码的等待
			if (curUser.equals("root"))
				s = wait(Prompt, timeout);
			else
				s = wait(PasswordPrompt, timeout);

			if (s == null) {
				disconnect();
				return -1;
			}
			// 若是在root身份，切换后不需要输入密码认证，也不需要取等待输入密码的等待
			if (!curUser.equals("root")) {
				ret = sendLine(passwd);
				if (ret < 0) {
					disconnect();
					return -1;
				}
				s = wait(Prompt, timeout);
				if (s == null) {
					disconnect();
					return -1;
				}
			}
		} catch (Exception e) {
			disconnect();
			return -1;
		}
		// 标记当前账号
		PROMPT = Prompt;
		curUser = username;

		// Pushed so that exit can later return to the user and prompt below this entry.
		hsUserList.add(username);
		hsPromptList.add(Prompt);
		return 0;
	}

	/**
	 * 获取当前用户名
	 * 
	 * @return
	 */
	public String getCurrentUser() {
		return curUser;
	}

	/**
	 * 退出。用exit命令恢复为账号切换之前的用户，只剩一个用户时断开连接
	 * 
	 * @return int：0 成功；-1 失败
	 */
	public int exit(long timeout) {
		// An empty stack means no tracked session, so there is nothing to do.
		if (hsUserList.size() == 0)
			return 0;
		// With only the login user left, an exit would end the session, so the connection is
		// closed instead.
		if (hsUserList.size() == 1) {
			disconnect();
			return 0;
		}

		// The second-to-last entries describe the state before the latest su. For example, users
		// [admin, root] with prompts [$, #] make this wait for "$" and set curUser to admin.
		String username = hsUserList.get(hsUserList.size() - 2).toString();
		String prompt = hsPromptList.get(hsPromptList.size() - 2).toString();
		String s = null;
		int ret = 0;
		try {
			ret = sendLine("exit"); //ret是send时的处理，无法处理对方切换自动断开
			if (ret < 0) {
				disconnect();
				return -1;
			}
			// 等待上一个用户的提示符
			s = wait(prompt, timeout);
			if (s == null) {
				disconnect();
				return -1;
			}
		} catch (Exception e) {
			disconnect();
			return -1;
		}
		// 标记当前账号
		PROMPT = prompt;
		curUser = username;
		// Entries are popped only after the earlier prompt appeared; on failure, disconnect has
		// already cleared both stacks.
		hsUserList.remove(hsUserList.size() - 1);
		hsPromptList.remove(hsPromptList.size() - 1);
		return 0;
	}

	// ////////////////////////////////////////////////////////////////
	// 等待类
	// ////////////////////////////////////////////////////////////////
	/**
	 * 等待一段时间
	 * 
	 * @param timeout
	 */
	public void waittime(long timeout) {
		try {
			Thread.currentThread().sleep(timeout);
		} catch (Exception e) {
		}
	}

	/**
	 * 等待提示符出现，返回等待期间收到的含提示符的内容，超时返回null
	 * 
	 * @param prompt
	 * @param timeout
	 * @return
	 */
	public String wait(String prompt, long timeout) {
		String tmp = "";
		// A negative timeout makes the deadline test always false, so the loop then runs until the
		// prompt appears or an exception occurs.
		long o_time = System.currentTimeMillis() + timeout;

		try {
			for (;;) {
				// Received chunks are appended, so a prompt split across two reads is still found.
				// The returned text holds everything read so far, including anything after the
				// prompt in the last chunk.
				tmp = tmp + new String(tio.receive());
				if (tmp.indexOf(prompt) >= 0)
					return tmp;
				if ((System.currentTimeMillis() > o_time) && timeout >= 0)
					return null;

				Thread.currentThread().sleep(100);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 返回命令echo之间的内容。该方法要求不能出现提示符自动提前和切换消息提前的情况
	 * 
	 * @param prompt
	 * @param timeout
	 * @return
	 */
	public String waitEcho(String prompt, long timeout) {
		String tmp = "";
		String tot = ""; // 需要考虑有没有可能各命令的结果会很大，而导致积累后的缓存过大的问题
		int pos = 0;
		// Becomes true once the first line, the echoed command, has been cut off. A newline at
		// index 0 does not count as a line end here.
		boolean omitLine = false;
		long o_time = System.currentTimeMillis() + timeout;

		try {
			for (;;) {
				Thread.currentThread().sleep(200);
				tmp = new String(tio.receive());
				if (tmp.length() > 0)
					tot = tot + tmp;
				if (!omitLine) {
					int pr = tot.indexOf("\n");
					if (pr > 0) {
						tot = tot.substring(pr + 1);
						omitLine = true;
					}
				}
				// While the echoed command text ";echo <prompt>" is still present, a second
				// occurrence after it is required. For example, in "x;echo %~@p\r\nA\r\n%~@p", pos
				// is 1 and the search starts at 11, after ";echo " (6 chars) plus the marker.
				pos = tot.indexOf(";echo " + prompt);
				if (pos >= 0) {
					if (tot.indexOf(prompt, pos + prompt.length() + 6) >= 0) {
						return tot;
					}
				} else if (tot.indexOf(prompt) >= 0) {
					// 只返回真实的输出部分,解决提前断开、提前切换的冲掉echo消息
					int p1 = tot.indexOf(prompt);
					// First and last occurrences. For "%~@pA\r\n%~@p" the text between them,
					// "A\r\n", is returned.
					int p2 = tot.lastIndexOf(prompt);
					// 如果只有命令的echo消息提前到了，但是切换消息没有到，而且因为处理效率不够，真正的结果提前
					// 到了，则此时有两个提前echo消息，满足了命令echo消息提前，但无法满足对切换echo消息是否到达的验证
					// 这种情况下返回时p1<p2，只返回中间部分
					if (p2 > p1) {
						tot = tot.substring(p1 + prompt.length(), p2);
						return tot;
					}
					// With a single occurrence, only the text before the marker is returned.
					tot = tot.substring(0, p1);
					return tot;
				}

				if ((System.currentTimeMillis() > o_time) && timeout >= 0)
					return null;
				// Together with the sleep at the loop start, each pass waits about 700 ms.
				Thread.currentThread().sleep(500);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * waitEchoMore sets this when the shell prompt appears; getCmdContent resets it before sending
	 * and loops until it is set.
	 */
	private boolean cmdFinished = false;

	/**
	 * 返回More提示符前后的内容
	 * 
	 * @param prompt
	 * @param timeout
	 * @return
	 */
	public String waitEchoMore(String prompt, long timeout) {
		// The More prompt is checked before the shell prompt, so a chunk holding both returns
		// without setting cmdFinished and another space is sent.
		String tmp = "";
		String tot = "";
		long o_time = System.currentTimeMillis() + timeout;

		try {
			for (;;) {
				Thread.currentThread().sleep(200);
				tmp = new String(tio.receive());
				if (tmp.length() > 0)
					tot = tot + tmp;
				// 返回---more--前的内容
				if (tot.indexOf(prompt) >= 0)
					return tot;
				// 出现shell提示符，命令输出已结束
				if (tot.indexOf(PROMPT) >= 0) {
					cmdFinished = true;
					return tot;
				}

				if ((System.currentTimeMillis() > o_time) && timeout >= 0)
					return null;
				Thread.currentThread().sleep(500);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// ////////////////////////////////////////////////////////////////
	// 发送接收类
	// ////////////////////////////////////////////////////////////////
	/**
	 * 发送字符串
	 * 
	 * @param str
	 * @return
	 */
	public int send(String str) {
		// getBytes uses the platform default charset; any IOException from sending gives -1.
		byte[] buf = str.getBytes();
		try {
			tio.send(buf);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * 发送一行字符串，含分行符
	 * 
	 * @param str
	 * @return
	 */
	public int sendLine(String str) {
		// Lines end with a carriage return only.
		return send(str + "\r");
	}

	/**
	 * 接收字符串返回
	 * 
	 * @return
	 */
	public byte[] receive() {
		try {
			// Returns null on any exception instead of propagating it.
			return tio.receive();
		} catch (Exception e) {
			return null;
		}
	}

	// ////////////////////////////////////////////////////////////////
	// Other cat /etc/passwd
	// ////////////////////////////////////////////////////////////////

	/**
	 * 获取文件内容
	 * 
	 * @param filename
	 * @return int：0 成功；-1 失败
	 */
	public int getFileContent(String filename, CStringList contentList,
			long timeout) {
		// Output is returned unfiltered; see getFileContentFilter for the filtered form.
		return getCmdContent("cat " + shellQuote(filename), contentList, timeout);
	}

	/**
	 * 将参数用单引号括起，作为shell命令的单个参数
	 * 
	 * @param s
	 * @return
	 */
	private static String shellQuote(String s) {
		// Wraps the value in single quotes and rewrites each ' as '\'' (close, escaped quote,
		// reopen); for example a'b becomes 'a'\''b'. String.valueOf turns null into the text
		// "null".
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}

	/**
	 * 过滤文件内容（以#开头的、以要执行的命令开头的、以终端符开头的）。<br>
	 * 控制台需要扣除开头结束的echo的PROMPT、行尾shell的PROMPT
	 * 
	 * @param contentList
	 */
	public void filterContent(CStringList contentList) {
		// Kept lines are gathered in a new list and then copied back into contentList.
		CStringList lst = new CStringList(true);
		String s = null;
		// 过滤空行、#开头仅含注释行，以上都是配置文件的内容
		for (int i = 0; i < contentList.count(); i++) {
			s = contentList.val(i);
			if (s.length() == 0)
				continue;
			if (s.startsWith("#"))
				continue;
			if (s.equals(fcmd))
				continue;
			// ctrl+c和More模式下还要过滤以shell的PROMPT或More提示符开头的行
			if (useCtrlC || useMore) {
				// In Ctrl+C and More modes the shell prompt and the More prompt show up as output
				// lines, so they are dropped.
				if (s.startsWith(PROMPT))
					continue;
				if (s.startsWith(MorePrompt))
					continue;
			}
			lst.add(s);
		}
		contentList.clear();
		contentList.assignlist(lst);
	}

	/**
	 * 获取文件内容，过滤文件内容（以#开头的、以要执行的命令开头的、以终端符开头的）。<br>
	 * 需扣除开头结束的echo的PROMPT、行尾shell的PROMPT
	 * 
	 * @param filename
	 * @param contentList
	 * @return
	 */
	public int getFileContentFilter(String filename, CStringList contentList,
			long timeout) {
		return getCmdContentFilter("cat " + shellQuote(filename), contentList, timeout);
	}

	/**
	 * 控制台命令输出
	 * 
	 * @param cmd
	 * @param contentList
	 * @return
	 */
	public int getCmdContent(String cmd, CStringList contentList, long timeout) {
		int ret = 0;
		// In normal mode ";echo %~@p" is appended to the command, so the shell prints this marker
		// once the command ends.
		final String fileend = "%~@p";
		int pos = 0;
		String content = null;
		String tmp = null;
		contentList.clear();
		// Recorded so filterContent can drop the command's echo.
		fcmd = cmd;
		if (useMore) {
			// Reset before sending, because the loop below ends only when waitEchoMore sets it.
			cmdFinished = false;
			ret = sendLine(cmd);
			if (ret < 0)
				return -1;

			content = "";
			// Each pass gathers one screen; a space is sent to page on until the shell prompt
			// appears.
			while (!cmdFinished) {
				tmp = waitEchoMore(MorePrompt, timeout);
				if (tmp == null)
					return -1;
				content = content + tmp;
				// 命令已结束（出现shell提示符）则不需再翻页
				if (!cmdFinished) {
					// 发送空格翻到下一屏
					ret = send(" ");
					if (ret < 0)
						return -1;
				}
			}
		} else {
			// 非ctrl+C方式在命令后追加echo结束标记
			if (useCtrlC) {
				// Byte 0x03 is the Ctrl+C character. It is sent right after the command so that
				// the prompt comes back, which waitEcho(PROMPT) waits for.
				byte[] ctl = new byte[1];
				ctl[0] = 0x03;
				ret = sendLine(cmd);
				// Ctrl+C is sent only if sending the command succeeded.
				if (ret == 0)
					ret = send(new String(ctl));
			} else {
				ret = sendLine(cmd + ";echo " + fileend);
			}
			if (ret < 0)
				return -1;

			if (useCtrlC) {
				content = waitEcho(PROMPT, timeout);
			} else {
				content = waitEcho(fileend, timeout);
			}
		}
		if (content == null)
			return -1;
		// Output is split on "\n"; empty strings count as lines.
		CommaUtils comma = new CommaUtils();
		comma.setSeparator("\n");// 空字符串也是行，需添加到返回参数里
		comma.parse(content);
		String s = null;
		for (int i = 0; i < comma.count(); i++) {
			s = comma.get(i).trim();

			pos = s.indexOf(fileend);
			// A line holding ";echo marker" is the echoed command and is skipped entirely.
			if (s.indexOf(";echo " + fileend) < 0) {
				// On the line where the marker was printed, the text before it is kept if
				// non-empty and parsing stops there; for example "abc%~@p" adds "abc".
				if (pos >= 0) {
					s = s.substring(0, pos);
					if (s.endsWith("\r"))
						s = s.substring(0, s.length() - 1);// 再去掉上一行的\r分行符
					s = s.trim();
					if (s.length() > 0)
						contentList.add(s);
					break; // 找到结束标记后不再往下处理
				}
				// 去掉行尾的\r
				if (s.endsWith("\r"))
					s = s.substring(0, s.length() - 1);
				contentList.add(s);
			}
		}
		comma.vector.clear();
		return 0;
	}

	/**
	 * 控制台命令输出，过滤文件内容（以#开头的、以要执行的命令开头的、以终端符开头的）。<br>
	 * 需扣除开头结束的echo的PROMPT、行尾shell的PROMPT
	 * 
	 * @param cmd
	 * @param contentList
	 * @return
	 */
	public int getCmdContentFilter(String cmd, CStringList contentList,
			long timeout) {
		return getCmdContentFilter(cmd, contentList, timeout, 0);
	}

	/**
	 * 控制台命令输出，过滤文件内容（以#开头的、以要执行的命令开头的、以终端符开头的）。<br>
	 * 需扣除开头结束的echo的PROMPT、行尾shell的PROMPT，以及最后omitLines行的打印
	 * 
	 * @param cmd
	 * @param contentList
	 * @param timeout
	 * @param omitLines
	 *            需要剔除的打印行数
	 * @return
	 */
	public int getCmdContentFilter(String cmd, CStringList contentList,
			long timeout, int omitLines) {
		// Order is fetch, then filter, then trim omitLines lines from the end.
		int ret = getCmdContent(cmd, contentList, timeout);
		if (ret < 0)
			return -1;
		filterContent(contentList);
		// For example, 5 lines with omitLines 2 give lines = 3, so indices 4 and 3 are removed. If
		// omitLines exceeds the count, the list is emptied and 0 is still returned.
		int lines = contentList.count() - omitLines;
		if (lines < 0) {
			contentList.clear();
			return 0;
		}
		for (int i = contentList.count() - 1; i >= lines; i--) {
			contentList.remove(i);
		}
		return 0;
	}

	// ////////////////////////////////////////////////////////////////
	// Other tools
	// ////////////////////////////////////////////////////////////////

	/**
	 * 将一行（包括空格和制表符）的内容提取成列表
	 * 
	 * @param content
	 * @param contentList
	 */
	public void ExtractLine(String content, CStringList contentList) {
		// Spaces and tabs are first replaced by this placeholder, so each becomes a separator.
		// Runs of them yield empty fields, which the loop skips; for example "a  b\tc" gives [a,
		// b, c].
		String r = "^~!&%";
		// 1. 将空格和制表符作为分隔符处理，这种处理不能考虑文件名是空格或制表符的情况
		content = StringUtils.replaceAll(content, " ", r);
		content = StringUtils.replaceAll(content, "\t", r);

		CommaUtils comma = new CommaUtils();
		comma.setSeparator(r);
		comma.parse(content);

		contentList.clear();
		for (int i = 0; i < comma.count(); i++) {
			if (comma.get(i).length() > 0)
				contentList.add(comma.get(i));
		}
		comma.vector.clear();
	}

	/**
	 * Splits on the given separator and, unlike ExtractLine, keeps empty fields.
	 */
	public void ExtractNode(String content, CStringList contentList, String sep) {
		CommaUtils comma = new CommaUtils();
		comma.setSeparator(sep);
		comma.parse(content);

		contentList.clear();
		for (int i = 0; i < comma.count(); i++) {
			contentList.add(comma.get(i));
		}
		comma.vector.clear();
	}

	// ////////////////////////////////////////////////////////////////
	// Other ls fileyes/no
	// ////////////////////////////////////////////////////////////////

	/**
	 * 文件是否存在，通过ls命令的输出判断
	 * 
	 * @param filename
	 * @param timeout
	 * @return int：0 存在；-1 不存在或失败
	 */
	public int FileExists(String filename, long timeout) {
		CStringList lst = new CStringList(true);
		// The filtered ls output is judged by its first line.
		int ret = getCmdContentFilter("ls " + shellQuote(filename), lst, timeout);
		if (ret == -1 || lst.count() == 0) {
			lst.clear();
			return -1;
		}
		// Returns -1 when there is no output, the first line starts with "ls:", or it contains
		// "not found" after position 0.
		if (lst.val(0).trim().startsWith("ls:")) {
			lst.clear();
			return -1;
		}
		if (lst.val(0).indexOf("not found") > 0) {
			lst.clear();
			return -1;
		}
		lst.clear();
		return 0;
	}

}
