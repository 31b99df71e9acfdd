package brariza.framework.build.antsupport.prefix;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.Task;

/**
 * @see org.apache.tools.ant.Task
 */
public class Keys extends Task {

  protected String message = "";

  /**
   * @see org.apache.tools.ant.Task#Task()
   */
  public Keys() {
    super();
  }

  /** 
   * 태그 본문 텍스트를 프로퍼티 치환 후 누적한다.
   */
  public void addText( String msg ) {
    // Body text may arrive in several calls, and each piece is appended.
    message += getProject().replaceProperties( msg );
  }

  /**
   * @return  <code>,</code> 로 끊어진 Keys 테그에 작성된  Key들의 List. 앞뒤 공백 제거.
   */
  public List getKeyList() {

    // Example: "a, b,,c" yields [a, b, c].
    String[] keys = message.split( "," );
    List list = new ArrayList();

    for ( int i = 0; i < keys.length; i++ ) {
      String each = keys[ i ].trim();
      if ( !"".equals( each ) ) list.add( each );
    }

    return list;
  }

}
