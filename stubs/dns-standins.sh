#!/usr/bin/env bash
# 替身(stand-in),不是 QuickDNS 的代码: 用 Debian 的 dnsmasq(真实的 DNS 服务器)在回环地址上
# 代替程序要访问的外部 DNS 服务器,供测试与本地试用。每个替身只有自己的几条主机记录,
# 答案里的地址(192.0.2.x, 2001:db8::x)只是文档用地址,不会被访问。
#   127.0.0.2:53    局域网网关 (config.json 的 gatewayIp, 自助查询默认 DNS)
#   127.0.0.3:5300  DNS转发服务器一 (只认识 www.forward.test, 其它 .test 域名回答 NXDOMAIN)
#   127.0.0.4:5300  DNS转发服务器二
#   127.0.0.5:53    GFW 解析服务器 (config.json 的 gfwDNS)
# 用法: bash stubs/dns-standins.sh [stop]
set -eu
dir=/tmp/quickdns-standins
mkdir -p "$dir"
for pidfile in "$dir"/*.pid; do
    [ -f "$pidfile" ] && kill "$(cat "$pidfile")" 2>/dev/null || true
    rm -f "$pidfile"
done
[ "${1:-}" = stop ] && exit 0
command -v dnsmasq >/dev/null || { echo "需要 dnsmasq: apt-get install dnsmasq-base" >&2; exit 1; }
sleep 0.2

standin() {
    local name=$1 address=$2 port=$3
    shift 3
    dnsmasq --conf-file=/dev/null --no-resolv --no-hosts --bind-interfaces --user=root \
        --listen-address="$address" --port="$port" --pid-file="$dir/$name.pid" --local=/test/ "$@"
}

standin gateway 127.0.0.2 53 \
    --host-record=www.gateway.test,192.0.2.2,2001:db8::2 \
    --cname=alias.gateway.test,www.gateway.test \
    --mx-host=gateway.test,mail.gateway.test,10 \
    --txt-record=txt.gateway.test,"gateway stand-in" \
    --address=/baidu.com/192.0.2.20
standin forward1 127.0.0.3 5300 --host-record=www.forward.test,192.0.2.3
standin forward2 127.0.0.4 5300 \
    --host-record=www.forward.test,192.0.2.4 \
    --host-record=only2.forward.test,192.0.2.44
standin gfw 127.0.0.5 53 --host-record=www.gfw.test,192.0.2.5
echo "DNS 替身已启动: 网关 127.0.0.2:53, 转发 127.0.0.3:5300 / 127.0.0.4:5300, GFW 127.0.0.5:53"
