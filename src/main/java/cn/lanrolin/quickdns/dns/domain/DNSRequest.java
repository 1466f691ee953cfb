/*
 * Holds a DNS query (its header, its questions and, after parsing, the bytes it came from) for
 * DNSPacket to read into or write out.
 */
package cn.lanrolin.quickdns.dns.domain;

import cn.lanrolin.quickdns.dns.domain.header.Header;
import cn.lanrolin.quickdns.dns.domain.question.Question;

public class DNSRequest{
    public Header header;
    public Question[] questions;
    public byte[] rawBytes;
    public DNSRequest(){
        this.header = new Header();
    }
    /**
     * Sets questionCount from the number of questions passed, e.g. two questions give 2, so the
     * header matches the body that is written.
     */
    public DNSRequest(Question...questions){
        this.questions = questions;
        this.header = new Header();
        this.header.questionCount = questions.length;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{头部:"+header+"");
        if(questions.length>0){
            builder.append(",问题:[");
            for(Question question:questions){
                builder.append(question);
            }
            builder.append("]");
        }
        return builder.toString();
    }
}
