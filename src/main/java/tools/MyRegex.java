/*
 * Static helpers that compile a pattern with the MULTILINE and CASE_INSENSITIVE flags and scan a
 * text for it. They return the first match, the last match, or every match. The pattern is
 * recompiled on each call and no state is kept between calls. When nothing matches, the string
 * helpers return "" and the list helpers return an empty list.
 */
package tools;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyRegex {
    public static String getRegexFirst(String regex, String text){
        Pattern compiledRegex = Pattern.compile(regex, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledRegex.matcher(text);
        String result = "";
        // Only the first match is taken. Callers such as the year lookup get "" when there is none
        // and must handle it.
        if(matcher.find()){
            result = matcher.group(0);
        }
        return result; 
    }
    
    public static String getRegexLast(String regex, String text){
        Pattern compiledRegex = Pattern.compile(regex, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledRegex.matcher(text);
        String result = "";
        // Each later match overwrites the previous one, so the value left after the loop is the
        // last match in the text.
        while(matcher.find()){
            result = matcher.group();
        }
        return result; 
    }
    
    public static ArrayList getRegexList(String regex, String text){
        Pattern compiledRegex = Pattern.compile(regex, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledRegex.matcher(text);
        ArrayList resultList = new ArrayList();
        while(matcher.find()){
            resultList.add(matcher.group());
        }
        return resultList;
    }
    
     public static ArrayList<String> getGroupsList(String regex, String text) {
        Pattern compiledRegex = Pattern.compile(regex, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledRegex.matcher(text);
        ArrayList<String> resultList = new ArrayList();
        while (matcher.find()) {
            // group() is the whole match (group 0), so this yields the same entries as
            // getRegexList, only typed as String.
            resultList.add(matcher.group());
        }

        return resultList;
    }
    
}
