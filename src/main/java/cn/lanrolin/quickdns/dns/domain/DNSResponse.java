/*
 * Holds a DNS reply as a header, a question array and three record lists, which
 * DNSPacket.writeDNSResponse writes in list order after the questions. The builder methods append
 * to those lists and return the new record so the caller can set more of its fields.
 */
package cn.lanrolin.quickdns.dns.domain;

import cn.lanrolin.quickdns.dns.domain.header.Header;
import cn.lanrolin.quickdns.dns.domain.question.Question;
import cn.lanrolin.quickdns.dns.domain.resourceRecord.ResourceRecord;

import java.util.ArrayList;
import java.util.List;

public class DNSResponse{
    public Header header;
    public Question[] questions;
    public List<ResourceRecord> answers = new ArrayList<>();
    public List<ResourceRecord> authorities = new ArrayList<>();
    public List<ResourceRecord> additionals = new ArrayList<>();
    public byte[] rawBytes;
    public DNSResponse(){}

    /**
     * Takes the request's Header and question array by reference rather than copying them, so
     * later changes to the header, such as the counts set while writing, also show up in the
     * request.
     */
    public DNSResponse(DNSRequest dnsRequest){
        this.header = dnsRequest.header;
        this.questions = dnsRequest.questions;
    }

    /**
     * Builds a record from the question, stores the text value in RDATAFormat and appends it, so
     * answers are written in the order of these calls.
     */
    public ResourceRecord answer(Question question,String value){
        ResourceRecord answer = new ResourceRecord(question);
        answer.RDATAFormat = value;
        answers.add(answer);
        return answer;
    }

    public ResourceRecord authority(Question question,String value){
        ResourceRecord authority = new ResourceRecord(question);
        authority.RDATAFormat = value;
        authorities.add(authority);
        return authority;
    }

    public ResourceRecord additional(Question question,String value){
        ResourceRecord additional = new ResourceRecord(question);
        additional.RDATAFormat = value;
        additionals.add(additional);
        return additional;
    }

    @Override
    public String toString() {
        // Each record section is left out entirely when its list is empty; questions must be set,
        // since its length is read.
        StringBuilder builder = new StringBuilder("{头部:"+header+"");
        if(questions.length>0){
            builder.append(",问题:[");
            for(Question question:questions){
                builder.append(question);
            }
            builder.append("]");
        }
        if(answers.size()>0){
            builder.append(",答案:[");
            for(ResourceRecord answer:answers){
                builder.append(answer);
            }
            builder.append("]");
        }
        if(authorities.size()>0){
            builder.append(",权威记录:[");
            for(ResourceRecord authority:authorities){
                builder.append(authority);
            }
            builder.append("]");
        }
        if(additionals.size()>0){
            builder.append(",附加记录:[");
            for(ResourceRecord additional:additionals){
                builder.append(additional);
            }
            builder.append("]");
        }
        return builder.toString();
    }
}
